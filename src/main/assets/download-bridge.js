// Injected by MainActivity.listenToDownloads at document start on portal pages: portal downloads
// and image copies go to the app through the ZionDownloads bridge.
(function () {
    var origin = new URL('__PORTAL_ORIGIN__');

    function post(message) {
        ZionDownloads.postMessage(JSON.stringify(message));
    }

    // A blob:, data: or portal URL read as {data (base64), mime}.
    function read(url) {
        return fetch(url).then(function (response) {
            return response.blob();
        }).then(function (blob) {
            return new Promise(function (resolve, reject) {
                var reader = new FileReader();
                reader.onload = function () {
                    resolve({ data: reader.result.split(',')[1], mime: blob.type });
                };
                reader.onerror = function () { reject(reader.error); };
                reader.readAsDataURL(blob);
            });
        });
    }

    // A link with a download attribute: true when the app takes it over.
    function route(link) {
        if (!link.hasAttribute('download')) return false;
        var url = new URL(link.href, location.href);
        var given = link.getAttribute('download');
        var name = given || url.pathname.split('/').pop();
        if (url.protocol === 'blob:' || url.protocol === 'data:') {
            // Their path is no file name (for data: it is the payload): without a download name,
            // none is sent and the app names the file.
            read(url.href).then(function (file) {
                post({ data: file.data, name: given || undefined, mime: file.mime });
            }, function (error) {
                post({ error: String(error && error.message || error) });
            });
            return true;
        }
        if (url.protocol === 'https:' && (url.hostname === origin.hostname ||
                url.hostname.endsWith('.' + origin.hostname))) {
            post({ url: url.href, name: name });
            return true;
        }
        return false;
    }

    // Links in the page, and links the page clicks from script without adding them to it.
    document.addEventListener('click', function (event) {
        var link = event.target.closest && event.target.closest('a[href]');
        if (link && route(link)) event.preventDefault();
    }, true);
    var click = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () {
        if (!route(this)) click.call(this);
    };

    // "Copy image": the page calls window.__zionCopyImage(src); the promise fails when the image
    // can't be read.
    window.__zionCopyImage = function (src) {
        return read(src).then(function (file) {
            post({ clipboard: true, data: file.data, mime: file.mime });
        });
    };
})();
