/*
 * Each instance is a tagged holder: the final int type records which constructor built it, and
 * value holds the object that the interface methods cast and work on. A method therefore only
 * works on an instance whose value has the matching kind, and a mismatch ends in a
 * ClassCastException. One group opens encrypted shared preferences: openEncryptedPrefs checks the
 * master key spec, registers primitives and builds two keysets, toHandle snapshots a keyset, and
 * getPrimitive turns a keyset into one wrapped primitive. onPostMessage parses web messages from
 * the WebView as JSON and dispatches app commands. The remaining methods forward menu,
 * content-info, profile-install, keyboard and WebView-provider callbacks to the object in value.
 */
package app.bridge;

import core.ContentInfoBuilder;
import core.ContentInfoCompatWrapper;
import core.ContentInfoHelper;
import core.ContentInfoView;
import core.KeyboardControllerApi30;
import core.PrimitiveSet;
import core.QueuedAction;

import strings.RegexMatcher;
import strings.StringPrefixMatcher;

import app.callbacks.CopyStore;
import app.callbacks.CopyTask;
import app.callbacks.DownloadHelper;
import app.callbacks.FileCommands;
import app.callbacks.FolderTask;
import app.callbacks.GenericTask;
import app.callbacks.JsonResponder;
import app.callbacks.JsonRpcResponder;
import app.callbacks.MainActivityCallbacks;
import app.callbacks.UploadTask;
import app.callbacks.WireGuardTunnel;

import app.alarm.AlarmSupport;

import checks.Intrinsics;

import collection.SimpleArrayMap;

import corekit.ContextCompat;
import corekit.NotificationBuilder;

import daead.DeterministicAeadConfig;
import daead.DeterministicAeadWrapper;

import emoji.TextViewEmojiHelper;

import helpers.AppHelpers;

import keys.AeadConfig;
import keys.KeyTypeManager;
import keys.KeysetAead;
import keys.PrimitiveFactory;

import keystore.KeysetManagerBuilder;

import launch.ServiceStarter;

import menu.CascadingMenuInfo;
import menu.CascadingPopup;
import menu.MenuBuilder;
import menu.MenuItemImpl;
import menu.Sink;
import menu.SubMenuBuilder;
import menu.SubMenuOpener;

import messaging.MessageData;

import proto.AesSivKey;
import proto.ConsumerFactory;
import proto.EncryptedKeyset;
import proto.KeyData;
import proto.KeyMaterialType;
import proto.KeyStatusType;
import proto.KeyTemplate;
import proto.Keyset;
import proto.KeysetBuilder;
import proto.OutputPrefixType;

import result.Failure;
import result.Pair;
import result.ResultUtils;
import result.Unit;

import securestore.EncryptedPrefs;
import securestore.MasterKeys;
import securestore.PrefKeyEncryptionScheme;
import securestore.PrefValueEncryptionScheme;

import support.ProviderFactory;
import support.Strings;

import tinkcore.Aead;
import tinkcore.CryptoFormat;
import tinkcore.DeterministicAead;
import tinkcore.KeyFactory;
import tinkcore.Prefix;
import tinkcore.PrimitiveEntry;
import tinkcore.PrimitiveWrapper;
import tinkcore.Registry;
import tinkcore.Util;

import widget.MenuHoverListener;
import widget.MenuPresenterBase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.p_2;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji2.text.n_2;
import androidx.emoji2.text.u_2;
import androidx.fragment.app.L_2;
import androidx.lifecycle.z_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.a_2;
import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.m_2;
import com.google.crypto.tink.shaded.protobuf.x_2;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONObject;

import ovh.emu.zion.MainActivity;
import ovh.emu.zion.MusicService;

/**
 * Implements many unrelated callback interfaces at once. Which of them an instance can serve is
 * fixed by what its constructor stored in value. For example, only a holder built from a
 * ContentInfo.Builder can answer setFlags, setLinkUri, addExtras and build2.
 */
public class TaggedWrapper
        implements WebMessageListenerBoundaryInterface, ContentInfoBuilder, ContentInfoView, ProviderFactory,
        AlarmSoundUtils, n_2, z_2, MenuHoverListener, Sink {

    /**
     * No constructor here uses this tag; it is only a named value for callers that build an empty
     * holder through the int constructor.
     */
    public static final int TYPE_NONE = 0;
    /**
     * Set once by each constructor. toString is the only method here that branches on it: 17
     * prints keyset info and 2 prints the ContentInfo. Every other method assumes the caller
     * picked a matching instance.
     */
    public final int type;
    /**
     * Public and mutable, so callers can fill it after construction. onPostMessage does this for
     * its port holders, which start with only tag 13.
     */
    public Object value;

    /**
     * Leaves value null until someone assigns it. Methods that cast value must not run before
     * then; focusView and hideKeyboard are the only ones that tolerate a null view.
     */
    public TaggedWrapper(int paramInt) {
        this.type = paramInt;
    }

    /**
     * Generic form used for keysets (17), key templates (16) and the pre-API-30 view holder (3).
     */
    public TaggedWrapper(int paramInt, Object paramObject) {
        this.type = paramInt;
        this.value = paramObject;
    }

    /**
     * Opens the encrypted preferences, trying at most three times. The first two attempts catch
     * every Throwable into a Failure. If both fail, the stored file and the keystore master key
     * are deleted so the third attempt starts from a fresh key. The third attempt is not caught,
     * so its exception leaves the constructor.
     */
    public TaggedWrapper(MainActivity paramMainActivity) throws IOException, GeneralSecurityException {
        this.type = 6;

        Object result;
        try {
            result = openEncryptedPrefs(paramMainActivity);
        } catch (Throwable e) {
            result = new Failure(e);
        }
        // A non-null throwable means the first open failed; the identical call is retried once
        // before anything is deleted.
        Throwable throwable = ResultUtils.exceptionOrNull(result);
        if (throwable != null) {
            try {
                result = openEncryptedPrefs(paramMainActivity);
            } catch (Throwable e) {
                result = new Failure(e);
            }
        }
        throwable = ResultUtils.exceptionOrNull(result);
        // Deleting the prefs file without also deleting the key would leave data that no key can
        // read, and the reverse would leave ciphertext under a lost key, so both are removed
        // together.
        if (throwable != null) {
            // Both attempts failed: drop the stored prefs and the master key, then start over
            paramMainActivity.deleteSharedPreferences("wireguard");
            try {
                // Removal errors are swallowed so that a missing alias or keystore problem still
                // lets the final open run, which then generates a new key.
                KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
                keystore.load(null);
                keystore.deleteEntry(MasterKeys.AES256_GCM_SPEC.getKeystoreAlias());
            } catch (Throwable ignored) {}
            result = openEncryptedPrefs(paramMainActivity);
        }

        // At this point result is the prefs object from whichever attempt succeeded; a Failure
        // never reaches here because the third attempt throws instead.
        this.value = (SharedPreferences) result;
    }

    /**
     * Accepts the manager only if it has a primitive factory registered for the requested class,
     * or if the class is Void, which skips the check. For example, a manager whose factories cover
     * DeterministicAead passes for DeterministicAead.class but throws for Aead.class, naming both
     * in the message.
     */
    public TaggedWrapper(KeyTypeManager manager, Class paramClass) {
        this.type = 15;
        if (manager.primitiveFactories.keySet().contains(paramClass) || Void.class.equals(paramClass)) {
            this.value = manager;
        } else {
            StringBuilder stringBuilder = new StringBuilder("Given internalKeyMananger ");
            stringBuilder.append(manager.toString());
            stringBuilder.append(" does not support primitive class ");
            stringBuilder.append(paramClass.getName());
            throw new IllegalArgumentException(stringBuilder.toString());
        }
    }


    /**
     * On API 30 and later the value is a keyboard controller for the view. Below that it is a
     * nested tag-3 holder whose value is the view itself, which is the shape focusView and
     * hideKeyboard expect when called on that inner holder.
     */
    public TaggedWrapper(View paramView) {
        this.type = 4;
        if (Build.VERSION.SDK_INT >= 30) {
            KeyboardControllerApi30 controller = new KeyboardControllerApi30(3, paramView);
            controller.view = paramView;
            this.value = controller;
        } else {
            this.value = new TaggedWrapper(3, paramView);
        }
    }

    /**
     * The emoji helper in value is created for this text view alone.
     */
    public TaggedWrapper(TextView paramTextView) {
        this.type = 11;
        this.value = new TextViewEmojiHelper(paramTextView);
    }

    public TaggedWrapper(EditText paramEditText) {
        this.type = 10;
        this.value = new p_2(paramEditText);
    }

    /**
     * The getClass call fails fast with a NullPointerException on a null argument, so getFlags2,
     * getClip2, getSource2 and getContentInfo never see null.
     */
    public TaggedWrapper(ContentInfo paramContentInfo) {
        this.type = 2;
        paramContentInfo.getClass();
        this.value = (ContentInfo) paramContentInfo;
    }

    /**
     * The Bundle starts empty and is filled through putString2.
     */
    public TaggedWrapper() {
        this.type = 19;
        this.value = new Bundle();
    }

    /**
     * The builder created here is what setFlags, setLinkUri, addExtras and build2 cast value to;
     * build2 is the step that turns it into a finished ContentInfo.
     */
    public TaggedWrapper(ClipData paramClipData, int paramInt) {
        this.type = 1;
        this.value = ContentInfoHelper.createBuilder(paramClipData, paramInt);
    }

    /**
     * Builds an encrypted SharedPreferences over the app's plain prefs file. Preference names are
     * encrypted with a deterministic AEAD, so the same name maps to the same ciphertext each time
     * and can be looked up, while values use an ordinary AEAD. Both keysets are stored in their
     * own shared prefs entries, protected by the Android Keystore master key named by the spec's
     * alias.
     */
    public static EncryptedPrefs openEncryptedPrefs(MainActivity paramMainActivity)
            throws IOException, GeneralSecurityException {
        KeyGenParameterSpec spec = MasterKeys.AES256_GCM_SPEC;
        // The spec checks reject any master key that is not 256-bit AES-GCM without padding. Each
        // check throws IllegalArgumentException with the expected and actual values.
        if (spec.getKeySize() != 256) {
            StringBuilder stringBuilder = new StringBuilder("invalid key size, want 256 bits got ");
            stringBuilder.append(spec.getKeySize());
            stringBuilder.append(" bits");
            throw new IllegalArgumentException(stringBuilder.toString());
        }
        if (!Arrays.equals(spec.getBlockModes(), new String[]{"GCM"})) {
            StringBuilder stringBuilder = new StringBuilder("invalid block mode, want GCM got ");
            stringBuilder.append(Arrays.toString(spec.getBlockModes()));
            throw new IllegalArgumentException(stringBuilder.toString());
        }
        // Per its own message, 3 is the combined encrypt-and-decrypt purpose; a key limited to
        // only one of them is refused.
        if (spec.getPurposes() != 3) {
            throw new IllegalArgumentException("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got " + spec.getPurposes());
        }
        if (!Arrays.equals(spec.getEncryptionPaddings(), new String[]{"NoPadding"})) {
            StringBuilder stringBuilder = new StringBuilder("invalid padding mode, want NoPadding got ");
            stringBuilder.append(Arrays.toString(spec.getEncryptionPaddings()));
            throw new IllegalArgumentException(stringBuilder.toString());
        }
        // A key that needs user authentication must allow at least one second of validity; 0 would
        // demand authentication on every single operation.
        if (spec.isUserAuthenticationRequired() && spec.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        String keystoreAlias = spec.getKeystoreAlias();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is generated only when the alias is absent. Reusing an existing key keeps
        // previously written preferences decryptable across launches.
        if (!keyStore.containsAlias(keystoreAlias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(spec);
            keyGenerator.generateKey();
        }
        String keystoreAlias2 = spec.getKeystoreAlias();
        PrefKeyEncryptionScheme keyScheme = PrefKeyEncryptionScheme.AES256_SIV;
        PrefValueEncryptionScheme valueScheme = PrefValueEncryptionScheme.AES256_GCM;
        int daeadReady = DeterministicAeadConfig.initialized;
        // Register the AES-SIV key manager and its wrapper, then the AEAD primitives
        PrimitiveFactory[] factories = {new PrimitiveFactory(DeterministicAead.class, 9)};
        Registry.registerKeyManager(new KeyTypeManager(AesSivKey.class, factories, 8), true);
        Registry.registerPrimitiveWrapper(new DeterministicAeadWrapper());
        AeadConfig.register();
        KeysetManagerBuilder keyBuilder = new KeysetManagerBuilder(0);
        keyBuilder.keyTemplate = keyScheme.keyTemplate;
        // The key-name keyset lives under this prefs name; the value keyset uses a second name
        // below, so the two never overwrite each other.
        keyBuilder.withSharedPref(paramMainActivity, "__androidx_security_crypto_encrypted_prefs_key_keyset__");
        String m = "android-keystore://" + keystoreAlias2;
        if (!m.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        } else {
            keyBuilder.masterKeyUri = m;
            // build returns a holder whose value is another holder for the keyset manager. Locking
            // the outer one keeps the snapshot from racing other users of the same manager.
            // toHandle additionally locks the inner holder.
            TaggedWrapper keyManager = keyBuilder.build();
            TaggedWrapper k;
            synchronized (keyManager) {
                k = ((TaggedWrapper) keyManager.value).toHandle();
            }
            KeysetManagerBuilder valueBuilder = new KeysetManagerBuilder(0);
            valueBuilder.keyTemplate = valueScheme.keyTemplate;
            valueBuilder.withSharedPref(paramMainActivity, "__androidx_security_crypto_encrypted_prefs_value_keyset__");
            String n = "android-keystore://" + keystoreAlias2;
            if (!n.startsWith("android-keystore://")) {
                throw new IllegalArgumentException("key URI must start with android-keystore://");
            } else {
                valueBuilder.masterKeyUri = n;
                TaggedWrapper valueManager = valueBuilder.build();
                TaggedWrapper value;
                synchronized (valueManager) {
                    value = ((TaggedWrapper) valueManager.value).toHandle();
                }
                // Each keyset handle yields its primitive type: the key keyset must resolve to
                // DeterministicAead and the value keyset to Aead, otherwise getPrimitive throws.
                DeterministicAead keyAead = (DeterministicAead) k.getPrimitive(DeterministicAead.class);
                Aead a = (Aead) value.getPrimitive(Aead.class);
                SharedPreferences sp = paramMainActivity.getSharedPreferences("wireguard", 0);
                return new EncryptedPrefs(sp, a, keyAead);
            }
        }
    }

    /**
     * Returns a random value in 1 through 2^31−1. The first byte is masked with 0x7F so the sign
     * bit is always clear, and the loop redraws while the result is 0. Example: bytes 0x80, 0x00,
     * 0x00, 0x01 give (0x80 & 0x7F) << 24 = 0, then | 1, which is 1.
     */
    public static int nextNonZeroInt() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[4];
        int result = 0;
        while (result == 0) {
            secureRandom.nextBytes(bytes);
            result = (bytes[0] & 0x7F) << 24
                    | (bytes[1] & 0xFF) << 16
                    | (bytes[2] & 0xFF) << 8
                    | (bytes[3] & 0xFF);
        }
        return result;
    }

    /**
     * Reads an encrypted keyset from the reader, decrypts it with keysetAead using empty
     * associated data, and returns it as a tag-17 holder. An empty ciphertext is rejected before
     * decryption, and a decrypted keyset with zero keys is also rejected.
     */
    public static final TaggedWrapper readKeyset(p_2 reader, KeysetAead keysetAead)
            throws InvalidProtocolBufferException, CharConversionException, FileNotFoundException,
            GeneralSecurityException {
        // A parse failure here propagates as InvalidProtocolBufferException. Only a failure while
        // parsing the decrypted bytes is turned into a GeneralSecurityException below.
        EncryptedKeyset f = EncryptedKeyset.parseFrom(reader.w(), ExtensionRegistryLite.getEmptyRegistry());
        if (f.getEncryptedKeyset().size() == 0) {
            throw new GeneralSecurityException("empty keyset");
        } else {
            Keyset w;
            try {
                w = Keyset.parseFrom(keysetAead.decrypt(f.getEncryptedKeyset().k(), new byte[0]),
                        ExtensionRegistryLite.getEmptyRegistry());
                if (w.getKeyCount() <= 0) {
                    throw new GeneralSecurityException("empty keyset");
                } else {
                    return new TaggedWrapper(17, w);
                }
            } catch (InvalidProtocolBufferException f2) {
                throw new GeneralSecurityException("invalid keyset, corrupted key material");
            }
        }
    }

    /**
     * Builds a key template with the given type URL and serialized key format bytes, and returns
     * it under tag 16. The output prefix is chosen by a switch that maps 0 to TINK, 1 to LEGACY, 2
     * to RAW and 3 to CRUNCHY. Any other value throws IllegalArgumentException.
     */
    public static TaggedWrapper newKeyData(String s, byte[] bytes) {
        x_2 t = KeyTemplate.newBuilder();
        t.c();
        KeyTemplate.setTypeUrl((KeyTemplate) t.b, s);
        i_2 bs = j_2.h(bytes, 0, bytes.length);
        t.c();
        KeyTemplate.setValue((KeyTemplate) t.b, bs);
        OutputPrefixType n;
        switch (L_2.b(1)) {
            case 0:
                n = OutputPrefixType.TINK;
                break;
            case 1:
                n = OutputPrefixType.LEGACY;
                break;
            case 2:
                n = OutputPrefixType.RAW;
                break;
            case 3:
                n = OutputPrefixType.CRUNCHY;
                break;
            default:
                throw new IllegalArgumentException("Unknown output prefix type");
        }
        t.c();
        KeyTemplate.setOutputPrefixType((KeyTemplate) t.b, n);
        return new TaggedWrapper(16, (KeyTemplate) t.a());
    }

    /**
     * Only valid on a tag-19 holder. A key listed in the metadata key-type map must be registered
     * with type 1 to accept a String, and any other registered type throws. Keys not in the map
     * are always accepted. The value is stored as a CharSequence.
     */
    public void putString2(String key, String value) {
        SimpleArrayMap keyTypes = MediaMetadataCompat.c;
        if (keyTypes.containsKey(key) && ((Integer) keyTypes.getOrDefault(key, null)).intValue() != 1) {
            throw new IllegalArgumentException(Strings.concat("The ", key, " key cannot be used to put a String"));
        } else {
            ((Bundle) this.value).putCharSequence(key, value);
        }
    }

    /**
     * Finds the view that should hold keyboard focus. A text editor, or a view in edit mode, is
     * focused directly. Otherwise the currently focused view under the root is used, falling back
     * to the root's view with the fixed id. The action is posted only when that view's window has
     * focus.
     */
    public void focusView() {
        View temp = (View) this.value;
        if (temp == null) {
            return;
        }
        View view;
        if (!temp.isInEditMode() && !temp.onCheckIsTextEditor()) {
            view = temp.getRootView().findFocus();
        } else {
            temp.requestFocus();
            view = temp;
        }
        if (view == null) {
            view = temp.getRootView().findViewById(16908290);
        }
        // Posting instead of acting immediately lets the queued action run after the focus change
        // above has been processed on the view's thread.
        if (view != null && view.hasWindowFocus()) {
            view.post(new QueuedAction(0, view));
        }
    }

    @Override
    public int getFlags2() {
        return ((ContentInfo) this.value).getFlags();
    }

    /**
     * Closing a submenu closes its whole root menu with false, then the presenter's callback, if
     * any, hears about the close.
     */
    @Override
    public void onMenuClosed(MenuBuilder menu, boolean allMenusAreClosing) {
        if (menu instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menu).parentMenu.getRootMenu().close(false);
        }
        Sink sink = ((MenuPresenterBase) this.value).callback;
        if (sink != null) {
            sink.onMenuClosed(menu, allMenusAreClosing);
        }
    }

    /**
     * Returns false for the presenter's own root menu. Any other menu is assumed to be a
     * SubMenuBuilder, and its getClass call throws if the item is null. The callback decides the
     * result, and false is returned when there is none.
     */
    @Override
    public boolean onSubMenuSelected(MenuBuilder menu) {
        MenuPresenterBase presenter = (MenuPresenterBase) this.value;
        if (menu == presenter.menu) {
            return false;
        }
        ((SubMenuBuilder) menu).item.getClass();
        Sink sink = presenter.callback;
        return sink != null ? sink.onSubMenuSelected(menu) : false;
    }

    /**
     * The provider factory returns a raw boundary object; the proxy lets it be used through the
     * typed boundary interface.
     */
    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) AlarmSupport.newProxyInstance(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.value).createWebView(webView));
    }

    /**
     * Clears every pending message on the popup's handler, then looks up menu among the currently
     * showing menus. If menu is not showing, nothing is scheduled. Otherwise the opener runs 200
     * ms later with menu as its token. For showing menus A, B, C and menu B, the index is 1 and
     * the next entry is C; for C there is no next entry, so null is passed.
     */
    @Override
    public void scheduleSubMenuOpen(MenuBuilder menu, MenuItemImpl item) {
        CascadingPopup popup = (CascadingPopup) this.value;
        popup.handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = popup.showingMenus;
        int size = arrayList.size();
        int i2 = 0;
        while (true) {
            if (i2 >= size) {
                i2 = -1;
                break;
            } else if (menu == ((CascadingMenuInfo) arrayList.get(i2)).menu) {
                break;
            } else {
                i2++;
            }
        }

        if (i2 != -1) {
            int i = i2 + 1;
            CascadingMenuInfo next = i < arrayList.size() ? (CascadingMenuInfo) arrayList.get(i) : null;
            SubMenuOpener opener = new SubMenuOpener(this, next, item, menu);
            long uptimeMillis = SystemClock.uptimeMillis() + 200L;
            // Using menu as the token is what lets cancelSubMenuOpen remove exactly this pending
            // open.
            popup.handler.postAtTime(opener, menu, uptimeMillis);
        }
    }

    /**
     * The holder itself serves as the value returned by this interface method.
     */
    @Override
    public Object e() {
        return this;
    }

    @Override
    public ClipData getClip2() {
        return ((ContentInfo) this.value).getClip();
    }

    /**
     * Finishes the builder and wraps the result twice: in a tag-2 holder, whose constructor
     * null-checks it, and then in the compat wrapper.
     */
    @Override
    public ContentInfoCompatWrapper build2() {
        ContentInfo.Builder builder = (ContentInfo.Builder) this.value;
        ContentInfo build = builder.build();
        TaggedWrapper tmp = new TaggedWrapper(build);
        return new ContentInfoCompatWrapper(tmp);
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) AlarmSupport.newProxyInstance(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.value).getStatics());
    }

    /**
     * This fixed list is what the holder itself advertises; getFeatures reports the wrapped
     * factory's own list instead.
     */
    @Override
    public String[] getSupportedFeatures() {
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * Translates the install result code into a label for logging and then records the code on the
     * receiver. Codes 9 and unknown codes log an empty string. Codes 6, 7 and 8 log at error level
     * and cast serializable to Throwable, so callers must pass a Throwable or null for those
     * codes.
     */
    @Override
    public void onInstallResult(int resultCode, Serializable serializable) {
        String summary;
        switch (resultCode) {
            case 1:
                summary = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                summary = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                summary = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                summary = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                summary = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                summary = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                summary = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                summary = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                summary = "";
                break;
            case 10:
                summary = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                summary = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        switch (resultCode) {
            case 6:
            case 7:
            case 8:
                Log.e("ProfileInstaller", summary, (Throwable) serializable);
                break;
            default:
                Log.d("ProfileInstaller", summary);
                break;
        }
        ((ProfileInstallReceiver) this.value).setResultCode(resultCode);
    }

    @Override
    public void onCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public String[] getFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.value).getSupportedFeatures();
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.value;
    }

    @Override
    public void addExtras(Bundle paramBundle) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) this.value, paramBundle);
    }

    /**
     * Matches the text span start..end against the String held in value. On a match it keeps the
     * low two bits of metadata.c and sets the bit with value 4, then returns false. For example, c
     * = 11 becomes (11 & 3) | 4 = 7. A mismatch returns true and leaves metadata unchanged.
     */
    @Override
    public boolean m(CharSequence cs, int start, int end, u_2 metadata) {
        if (TextUtils.equals(cs.subSequence(start, end), (String) this.value)) {
            metadata.c = metadata.c & 3 | 4;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setLinkUri(Uri uri) {
        ContentInfoHelper.setLinkUri((ContentInfo.Builder) this.value, uri);
    }

    @Override
    public int getSource2() {
        return ((ContentInfo) this.value).getSource();
    }

    /**
     * Converts the raw message handler into a typed message, wraps its ports, and reads the
     * payload as a string or an array buffer. It then dispatches on the callbacks holder's type: 0
     * is the main command channel, and every other value is the download and clipboard channel.
     * Any Throwable from the body, checked or not, is rethrown unchanged through rethrow.
     */
    @Override
    public void onPostMessage(WebView webView, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler reply) {
        try {
            String text = "";
            Object noBytes = null;
            int alarmIndex = 0;
            WebMessageBoundaryInterface messageBound = (WebMessageBoundaryInterface) AlarmSupport.newProxyInstance(WebMessageBoundaryInterface.class, message);
            InvocationHandler[] portHandlers = messageBound.getPorts();
            // Each port handler gets its own tag-13 holder whose value is a typed proxy for that
            // port.
            TaggedWrapper[] ports = new TaggedWrapper[portHandlers.length];
            for (int i = 0; i < portHandlers.length; ++i) {
                InvocationHandler portHandler = portHandlers[i];
                TaggedWrapper port = new TaggedWrapper(13);
                port.value = (WebMessagePortBoundaryInterface) AlarmSupport.newProxyInstance(WebMessagePortBoundaryInterface.class, portHandler);
                ports[i] = port;
            }

            MessageData data = null;
            // With array-buffer support the payload carries its own type: 0 is a string and 1 is
            // an array buffer. Any other type leaves data null, and the message is then dropped
            // without a reply.
            if (Features.ARRAY_BUFFER.isSupported()) {
                InvocationHandler payloadHandler = messageBound.getMessagePayload();
                WebMessagePayloadBoundaryInterface payload = (WebMessagePayloadBoundaryInterface) AlarmSupport.newProxyInstance(WebMessagePayloadBoundaryInterface.class, payloadHandler);
                switch (payload.getType()) {
                    case 0:
                        data = new MessageData(payload.getAsString());
                        break;
                    case 1:
                        data = new MessageData(payload.getAsArrayBuffer());
                        break;
                }
            } else {
                data = new MessageData(messageBound.getData());
            }

            if (data != null) {
                // The reply proxy is looked up or created before dispatch; the command branches
                // below do not use it.
                JsReplyProxyBoundaryInterface replyBound = (JsReplyProxyBoundaryInterface) AlarmSupport.newProxyInstance(JsReplyProxyBoundaryInterface.class, reply);
                ReplyProxy replyProxy = (ReplyProxy) replyBound.getOrCreatePeer(new PeerFactory(0, replyBound));
                MainActivityCallbacks callbacksHolder = (MainActivityCallbacks) this.value;
                int callbacksType = callbacksHolder.type;
                MainActivity activity = callbacksHolder.activity;
                switch (callbacksType) {
                    case 0: {
                        int flags = MainActivity.DEFAULT_FLAGS;
                        // Messages from subframes are ignored on this channel, so only the
                        // top-level page can issue these commands.
                        if (!isMainFrame) {
                            break;
                        }
                        String maybeMsg = data.asString();
                        if (maybeMsg == null) {
                            break;
                        }

                        // This bare string is matched before JSON parsing, because it is not valid
                        // JSON and would otherwise be dropped.
                        if (maybeMsg.equals("change-wireguard-config")) {
                            activity.changeWireguardConfig();
                            break;
                        }

                        // Invalid JSON becomes a Failure and ends handling silently.
                        Object res;
                        try {
                            res = new JSONObject(maybeMsg);
                        } catch (Throwable th) {
                            res = new Failure(th);
                        }
                        JSONObject object = (JSONObject) (res instanceof Failure ? null : res);
                        if (object == null) {
                            break;
                        }
                        // The storage, fm and type sections are checked one after another rather
                        // than as alternatives, so one object can trigger several of them. Storage
                        // replies carry the request id back through the success and failure
                        // responders.
                        JSONObject tmp = object.optJSONObject("storage");
                        if (tmp != null) {
                            RegexMatcher safeName = CopyStore.SAFE_NAME;
                            MainActivityCallbacks callbacks = new MainActivityCallbacks(activity, 4);
                            int id = tmp.optInt("id");
                            JsonResponder onSuccess = new JsonResponder(callbacks, id, 0);
                            JsonResponder onFailure = new JsonResponder(callbacks, id, 1);

                            String op = tmp.optString("op");
                            if (op != null) {
                                switch (op) {
                                    case "permission":
                                        activity.runOnUiThread(new QueuedAction(1, activity));
                                        break;
                                    case "list":
                                        AppHelpers.runInBackground("storage-list", new GenericTask(onSuccess, activity, onFailure, 1));
                                        break;
                                    case "open":
                                        activity.runOnUiThread(new FolderTask(activity, onSuccess, onFailure, 0));
                                        break;
                                    case "fetch": {
                                        JSONObject req = tmp.optJSONObject("request");
                                        // A fetch without a request object is answered at once
                                        // through the failure responder instead of starting a
                                        // background task.
                                        if (req == null) {
                                            onFailure.invoke("No request");
                                            break;
                                        }
                                        AppHelpers.runInBackground("storage-fetch", new CopyTask(activity, req, onSuccess, onFailure));
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }

                        JSONObject fm = object.optJSONObject("fm");
                        if (fm != null) {
                            ConcurrentHashMap sizeCache = FileCommands.sizeCache;
                            MainActivityCallbacks fmCallbacks = new MainActivityCallbacks(activity, 5);
                            int id = fm.optInt("id");
                            // The thread name carries the requested op, and the responder gets the
                            // raw fm object plus its id so the reply can be matched on the page
                            // side.
                            AppHelpers.runInBackground("fm-" + fm.optString("op"), new JsonRpcResponder(activity, fm, fmCallbacks, id));
                        }

                        String type = object.optString("type");
                        if (type == null) {
                            break;
                        }

                        switch (type) {
                            // Stores the alarm list and keeps a map of pinned next-run dates for
                            // one-off alarms. An alarm is processed only if it has no repeat days,
                            // no date of its own, and is enabled, with a missing flag counting as
                            // enabled. Every other alarm is saved as sent. The pinned map is
                            // rebuilt from scratch, so pins for alarms no longer processed are
                            // dropped.
                            case "alarms": {
                                JSONArray alarms = object.optJSONArray("alarms");
                                if (alarms == null) {
                                    break;
                                }

                                SharedPreferences sp = activity.getSharedPreferences("alarms", 0);
                                Object pinnedRes;
                                try {
                                    pinnedRes = new JSONObject(sp.getString("pinned", "{}"));
                                } catch (Throwable th) {
                                    pinnedRes = new Failure(th);
                                }
                                JSONObject fallback = new JSONObject();
                                // Unreadable stored JSON is treated as an empty map, so all alarms
                                // get freshly computed dates.
                                JSONObject pinnedTimes = (JSONObject) (pinnedRes instanceof Failure ? fallback : pinnedRes);

                                JSONObject freshPinnedTimes = new JSONObject();
                                LocalDateTime now = LocalDateTime.now();
                                int count = alarms.length();
                                for (; alarmIndex < count; alarmIndex++) {
                                    JSONObject alarm = alarms.optJSONObject(alarmIndex);
                                    if (alarm == null) {
                                        continue;
                                    }
                                    JSONArray days = alarm.optJSONArray("days");
                                    if ((days != null ? days.length() : 0) > 0) {
                                        continue;
                                    }
                                    if (!alarm.isNull("date") && alarm.optString("date").length() > 0) {
                                        continue;
                                    }

                                    String id = alarm.optString("id");
                                    String time = alarm.optString("time");
                                    if (!alarm.optBoolean("enabled", true)) {
                                        continue;
                                    }
                                    // A pinned run stays while it has not rung and is not in the past
                                    JSONObject runTimeJson = pinnedTimes.optJSONObject(id);
                                    boolean pinned;
                                    if (runTimeJson != null && Intrinsics.areEqual(runTimeJson.optString("time"), time)) {
                                        if (!runTimeJson.optBoolean("rang")) {
                                            Object isFuture;
                                            try {
                                                isFuture = !LocalDateTime.parse(runTimeJson.optString("date") + "T" + time).isBefore(now);
                                            } catch (Throwable th) {
                                                isFuture = new Failure(th);
                                            }
                                            if (isFuture instanceof Failure) {
                                                isFuture = Boolean.FALSE;
                                            }
                                            pinned = (Boolean) isFuture;
                                        } else {
                                            pinned = true;
                                        }
                                    } else {
                                        pinned = false;
                                    }

                                    String dateString;
                                    if (pinned) {
                                        dateString = runTimeJson.optString("date");
                                    } else {
                                        // Without a pin, the next run is computed from now. An
                                        // alarm with no next time gets no date and no pin.
                                        LocalDateTime next = AlarmSupport.nextAlarmTime(alarm, now);
                                        if (next == null) {
                                            continue;
                                        }

                                        LocalDate date = next.toLocalDate();
                                        if (date == null) {
                                            continue;
                                        }
                                        dateString = date.toString();
                                        if (dateString == null) {
                                            continue;
                                        }
                                    }
                                    // The alarm object inside the array is changed in place, so
                                    // the list saved below carries the chosen date.
                                    alarm.put("date", dateString);

                                    JSONObject runTime = new JSONObject().put("time", time).put("date", dateString);
                                    boolean rang;
                                    if (pinned) {
                                        rang = runTimeJson.optBoolean("rang");
                                    } else {
                                        rang = false;
                                    }
                                    // The rang flag carries over only for kept pins; a newly
                                    // computed date always starts as not rung.
                                    freshPinnedTimes.put(id, runTime.put("rang", rang));
                                }

                                // Both keys are written in one editor commit, and rescheduling
                                // runs afterwards so it works from the new list.
                                sp.edit().putString("list", alarms.toString()).putString("pinned", freshPinnedTimes.toString()).apply();
                                AlarmSupport.rescheduleAlarms(activity);

                                if (alarms.length() > 0) {
                                    int build = Build.VERSION.SDK_INT;
                                    if (build >= 33) {
                                        boolean granted;
                                        if (build < 33) {
                                            granted = true;
                                        } else {
                                            granted = ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == 0;
                                        }
                                        // The notification permission is requested at most once
                                        // for alarms; the stored flag stops later lists from
                                        // asking again.
                                        if (!granted && !activity.getPrefs().getBoolean("askedNotificationsForAlarms", false)) {
                                            activity.getPrefs().edit().putBoolean("askedNotificationsForAlarms", true).apply();
                                            activity.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                                        }
                                    }
                                }
                                break;
                            }

                            // Looks up the download by id and prefers a saved content URI with its
                            // MIME type. Otherwise it falls back to a saved file, but only if its
                            // flag is true and the file still exists. If neither exists, nothing
                            // happens.
                            case "download-open": {
                                MainActivityCallbacks listener = DownloadHelper.listener;
                                int id = object.optInt("id");
                                Pair savedWithPayload = (Pair) DownloadHelper.savedUris.get(id);
                                Intent intent;
                                if (savedWithPayload != null) {
                                    Uri uri = (Uri) savedWithPayload.first;
                                    String mimetype = (String) savedWithPayload.second;
                                    intent = new Intent("android.intent.action.VIEW")
                                        .setDataAndType(uri, mimetype)
                                        .addFlags(268435457);
                                } else {
                                    Pair savedFile = (Pair) DownloadHelper.savedFiles.get(id);
                                    if (savedFile == null) {
                                        break;
                                    }
                                    if (!(Boolean) savedFile.second || !((File) savedFile.first).isFile()) {
                                        savedFile = null;
                                    }
                                    if (savedFile == null) {
                                        break;
                                    }
                                    File file = (File) savedFile.first;
                                    if (file == null) {
                                        break;
                                    }
                                    intent = DownloadHelper.openIntent(activity, file);
                                }

                                // A missing handler app is shown to the user as a toast instead of
                                // crashing the message handler.
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Context appContext = activity.getApplicationContext();
                                    DownloadHelper.toast(appContext, "No app here opens this file");
                                }
                                break;
                            }

                            case "download-show": {
                                MainActivityCallbacks listener = DownloadHelper.listener;
                                try {
                                    activity.startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS").addFlags(268435456));
                                } catch (ActivityNotFoundException e) {
                                    Context appContext = activity.getApplicationContext();
                                    DownloadHelper.toast(appContext, "No Downloads app here");
                                }
                                break;
                            }

                            // Shows or clears the rain notification under id 2. Any rain value
                            // other than today or tomorrow, including null, cancels it. Without
                            // notification permission on API 33+ nothing is shown. The channel is
                            // created only once.
                            case "rain": {
                                String rain = object.isNull("rain") ? null : object.optString("rain");
                                Number amount = object.isNull("mm") ? null : object.optDouble("mm");

                                NotificationManager nm = activity.getSystemService(NotificationManager.class);
                                if (nm == null) {
                                    break;
                                }
                                if (!Intrinsics.areEqual(rain, "today") && !Intrinsics.areEqual(rain, "tomorrow")) {
                                    nm.cancel(2);
                                    break;
                                }
                                if (Build.VERSION.SDK_INT >= 33
                                        && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                                    break;
                                }
                                if (nm.getNotificationChannel("weather") == null) {
                                    NotificationChannel channel = new NotificationChannel("weather", "Rain", 2);
                                    channel.setDescription("Rain today or tomorrow (the portal's Weather)");
                                    channel.setShowBadge(false);
                                    nm.createNotificationChannel(channel);
                                }

                                Intent contentIntent = new Intent(activity, MainActivity.class).addFlags(536870912);
                                PendingIntent pending = PendingIntent.getActivity(activity, 1, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                // A missing or non-positive amount adds no text. Below 1 mm the
                                // amount is shown with one decimal, otherwise rounded to whole mm:
                                // 0.4 gives " · 0.4 mm" and 2.6 gives " · 3 mm". String.format
                                // uses the default locale, so the decimal separator can be a
                                // comma.
                                if (amount != null) {
                                    if (!(amount.doubleValue() > 0.0d)) {
                                        amount = null;
                                    }
                                    if (amount != null) {
                                        double val = amount.doubleValue();
                                        String s;
                                        if (val < 1.0d) {
                                            s = String.format(" \u00b7 %.1f mm", Arrays.copyOf(new Object[]{Double.valueOf(val)}, 1));
                                        } else {
                                            s = " \u00b7 " + Math.round(val) + " mm";
                                        }

                                        if (s != null) {
                                            text = s;
                                        }
                                    }
                                }

                                NotificationBuilder builder = new NotificationBuilder(activity, "weather");
                                builder.notification.icon = 2131230824;
                                builder.color = Intrinsics.areEqual(rain, "today") ? -11688961 : -5665793;
                                builder.contentTitle = NotificationBuilder.limitLength((Intrinsics.areEqual(rain, "today") ? "Rain today" : "Rain tomorrow").concat(text));
                                builder.contentText = NotificationBuilder.limitLength("Open zion's Weather for the hours");
                                builder.setFlag(8, true);
                                builder.silent = true;
                                builder.contentIntent = pending;
                                Notification notif = builder.build();
                                // Reusing id 2 replaces any earlier rain notification instead of
                                // stacking a second one.
                                nm.notify(2, notif);
                                break;
                            }

                            // Stores the latest player state on the service and decides whether
                            // the service should end. It ends when the state is stopped, or when
                            // the player is not playing and the service is not active. Example:
                            // paused with the service inactive ends it, and paused while active
                            // keeps it.
                            case "music": {
                                MainActivityCallbacks musicCallbacks = MusicService.callbacks;
                                MusicService.lastState = object;
                                boolean isPlaying = Intrinsics.areEqual(object.optString("state"), "playing");
                                boolean terminate;
                                if (!Intrinsics.areEqual(object.optString("state"), "stopped")
                                        && (isPlaying || MusicService.active)) {
                                    terminate = false;
                                } else {
                                    terminate = true;
                                }
                                Intent intent = new Intent(activity, MusicService.class)
                                    .putExtra("state", object.toString());
                                // While a start is pending but the service is not yet running, the
                                // state is forwarded with the stop flag instead of stopping
                                // directly, so the starting service can act on it. Any error is
                                // ignored.
                                if (MusicService.starting && !MusicService.running) {
                                    try {
                                        activity.startService(intent.putExtra("stop", terminate));
                                    } catch (Throwable ignored) {
                                    }
                                } else {
                                    if (terminate) {
                                        activity.stopService(new Intent(activity, MusicService.class));
                                        break;
                                    }
                                    // A service that is not running is started only for a playing
                                    // state, as a foreground start. If that start throws, the
                                    // starting flag is cleared so a later message can try again.
                                    if (!MusicService.running) {
                                        if (isPlaying) {
                                            Object started;
                                            try {
                                                MusicService.starting = true;
                                                ServiceStarter.startForeground(activity, intent);
                                                started = Unit.INSTANCE;
                                            } catch (Throwable th) {
                                                started = new Failure(th);
                                            }
                                            if (ResultUtils.exceptionOrNull(started) != null) {
                                                MainActivityCallbacks serviceCallbacks = MusicService.callbacks;
                                                MusicService.starting = false;
                                            }
                                        }
                                        break;
                                    }
                                    // A running service receives each new state through
                                    // startService.
                                    try {
                                        activity.startService(intent);
                                    } catch (Throwable ignored) {
                                    }
                                }
                                break;
                            }

                            case "unread-count": {
                                // Negative counts are clamped to 0 before being stored on the
                                // activity.
                                int unread = object.optInt("count");
                                if (unread < 0) {
                                    unread = 0;
                                }
                                activity.unreadCount = unread;

                                // With a positive count and no notification permission on API 33+,
                                // the permission is requested once and the badge is left unchanged
                                // for this message. A zero count, or a granted permission, reaches
                                // updateBadge.
                                if (unread > 0) {
                                    int build = Build.VERSION.SDK_INT;
                                    if (build >= 33
                                            && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0
                                            && build >= 33) {
                                        if (!activity.getPrefs().getBoolean("askedNotifications", false)) {
                                            activity.getPrefs().edit().putBoolean("askedNotifications", true).apply();
                                            activity.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                                        }
                                        break;
                                    }
                                }

                                AppHelpers.updateBadge(activity, unread);
                                break;
                            }

                            case "download-control": {
                                int id = object.optInt("id");
                                String action = object.optString("action");
                                if (action == null) {
                                    break;
                                }
                                // Pause and cancel are recorded only for ids still in the active
                                // set. Resume removes the id from the paused set whether or not it
                                // is active. Unknown actions are ignored.
                                switch (action) {
                                    case "pause":
                                        if (!DownloadHelper.active.contains(id)) {
                                            break;
                                        }
                                        DownloadHelper.paused.add(id);
                                        break;
                                    case "resume":
                                        DownloadHelper.paused.remove(id);
                                        break;
                                    case "cancel":
                                        if (!DownloadHelper.active.contains(id)) {
                                            break;
                                        }
                                        DownloadHelper.cancelled.add(id);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }

                            // Sets or clears the preferred node, then replies with the node state.
                            // An address must match the IPv4 pattern, or the message is ignored. A
                            // null address clears the preference and falls back to the primary
                            // node. A reconnect starts, with the attempt counter reset to -1, only
                            // when that node differs from the active one.
                            case "set-node": {
                                String nodeIp = object.isNull("address") ? null : object.optString("address");
                                if (nodeIp != null && !WireGuardTunnel.IPV4_PATTERN.matches(nodeIp)) {
                                    break;
                                }

                                activity.getPrefs().edit().putString("preferredNode", nodeIp).apply();
                                if (nodeIp == null) {
                                    nodeIp = activity.getPrefs().getString("primaryNode", null);
                                }
                                if (nodeIp != null && !nodeIp.equals(activity.activeNode)) {
                                    activity.nodeAttempt = -1;
                                    activity.reconnect(null);
                                }

                                String nodeId = object.optString("id");
                                // An empty id is sent as null, for both set-node and get-node.
                                activity.sendNode(nodeId.length() == 0 ? null : nodeId);
                                break;
                            }

                            case "get-node": {
                                String nodeId = object.optString("id");
                                activity.sendNode(nodeId.length() == 0 ? null : nodeId);
                                break;
                            }

                            case "camera-next":
                                // Records the current wall-clock time; nothing else happens for
                                // this command here.
                                activity.cameraNextAt = System.currentTimeMillis();
                                break;

                            default:
                                break;
                        }
                        break;
                    }

                    // Non-main channel for downloads and clipboard copies. A message with no
                    // string form parses the empty text, which throws, so it ends silently like
                    // any other invalid JSON.
                    default: {
                        int flags = MainActivity.DEFAULT_FLAGS;
                        Object res;
                        try {
                            String x = data.asString();
                            res = new JSONObject(x != null ? x : text);
                        } catch (Throwable th) {
                            res = new Failure(th);
                        }
                        JSONObject object = (JSONObject) (res instanceof Failure ? null : res);
                        if (object == null) {
                            break;
                        }
                        String rawName = object.optString("name");
                        // Keeps only the text after the last '/' and trims it. With no slash the
                        // whole name is used. Example: "docs/a/report.pdf " becomes "report.pdf".
                        String fileName = StringPrefixMatcher.trim(StringPrefixMatcher.substringAfterLast(rawName, '/', rawName)).toString();
                        // An https URL on a trusted host is downloaded in-app with the WebView's
                        // user agent. Any other http or https URL, including https on an untrusted
                        // host, is opened externally. Other schemes are ignored.
                        if (object.has("url")) {
                            Uri parse = Uri.parse(object.optString("url"));
                            if (Intrinsics.areEqual(parse.getScheme(), "https")) {
                                int urlFlags = MainActivity.DEFAULT_FLAGS;
                                if (AlarmSupport.isTrustedHost(parse.getHost())) {
                                    MainActivityCallbacks listener = DownloadHelper.listener;
                                    String url = parse.toString();
                                    WebView web = activity.web;
                                    String useragent = web.getSettings().getUserAgentString();
                                    DownloadHelper.download(activity, url, useragent, null, null, fileName);
                                    break;
                                }
                            }
                            if (!Intrinsics.areEqual(parse.getScheme(), "http") && !Intrinsics.areEqual(parse.getScheme(), "https")) {
                                break;
                            }
                            activity.openExternal(parse);
                            break;
                        }

                        // Decodes the base64 image and copies it with its MIME type, or image/png
                        // when the type is blank. A decode failure or a copy failure both end in
                        // the same toast.
                        if (object.optBoolean("clipboard")) {
                            Object decoded;
                            try {
                                decoded = Base64.decode(object.optString("data"), 0);
                            } catch (Throwable th) {
                                decoded = new Failure(th);
                            }
                            byte[] bytes = (byte[]) (!(decoded instanceof Failure) ? decoded : noBytes);
                            if (bytes != null) {
                                Object copied;
                                try {
                                    String mime = object.optString("mime");
                                    AppHelpers.copyToClipboard(activity, StringPrefixMatcher.isBlank(mime) ? "image/png" : mime, bytes);
                                    copied = Unit.INSTANCE;
                                } catch (Throwable th) {
                                    copied = new Failure(th);
                                }
                                if (!(copied instanceof Failure)) {
                                    break;
                                }
                            }
                            Toast.makeText(activity, "Couldn't copy the image", 1).show();
                            break;
                        }

                        // Inline base64 data is saved as a download. Undecodable data is shown as
                        // an error toast. A blank name becomes "download" and a blank MIME type
                        // becomes null.
                        if (object.has("data")) {
                            Object decoded;
                            try {
                                decoded = Base64.decode(object.optString("data"), 0);
                            } catch (Throwable th) {
                                decoded = new Failure(th);
                            }
                            byte[] bytes = (byte[]) (decoded instanceof Failure ? null : decoded);
                            if (bytes == null) {
                                Toast.makeText(activity, "Download failed: unreadable file", 1).show();
                                break;
                            }
                            MainActivityCallbacks listener = DownloadHelper.listener;
                            if (StringPrefixMatcher.isBlank(fileName)) {
                                fileName = "download";
                            }
                            String mime = object.optString("mime");
                            if (StringPrefixMatcher.isBlank(mime)) {
                                mime = null;
                            }
                            Context ctx = activity.getApplicationContext();
                            // The id comes from a shared counter and is marked active before the
                            // task starts, so pause and cancel commands for it are accepted at
                            // once. The listener also gets an initial progress of 0 out of the
                            // decoded byte count.
                            int id = DownloadHelper.nextId.getAndIncrement();
                            Integer boxedId = id;
                            DownloadHelper.active.add(boxedId);
                            long size = bytes.length;
                            MainActivityCallbacks progress = DownloadHelper.listener;
                            if (progress != null) {
                                progress.onProgress(id, fileName, 0L, size, "progressing");
                            }
                            AppHelpers.runInBackground("download", new UploadTask(ctx, id, fileName, mime, bytes, size));
                            break;
                        }

                        // Only reached when the message has no url, clipboard flag or data, so an
                        // error report stands alone.
                        if (object.has("error")) {
                            Toast.makeText(activity, "Download failed: " + object.optString("error"), 1).show();
                        }
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // The thrown object passes through unchanged, so callers see the original exception
            // type rather than a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * Removes only messages posted with this menu as token, unlike scheduleSubMenuOpen, which
     * clears the whole handler.
     */
    @Override
    public void cancelSubMenuOpen(MenuBuilder menu, MenuItemImpl item) {
        CascadingPopup popup = (CascadingPopup) this.value;
        popup.handler.removeCallbacksAndMessages(menu);
    }

    /**
     * Throws IllegalStateException when a non-null value arrives while the fragment's Z flag is
     * set; a null value is ignored.
     */
    @Override
    public void q(Object obj) {
        if ((androidx.lifecycle.s_2) obj != null) {
            androidx.fragment.app.j_2 fragment = (androidx.fragment.app.j_2) this.value;
            if (fragment.Z) {
                throw new IllegalStateException("Fragment " + fragment + " did not return a View from onCreateView() or this was called before onCreateView().");
            }
        }
    }


    /**
     * Only valid on a holder built from ClipData and a source; the flags go onto the pending
     * ContentInfo builder.
     */
    @Override
    public void setFlags(int paramInt) {
        ContentInfoHelper.setFlags((ContentInfo.Builder) this.value, paramInt);
    }

    /**
     * Takes a snapshot of the keyset from the builder in value. A keyset with zero keys is
     * rejected. The result is a tag-17 holder, which is the shape getPrimitive and toString
     * expect.
     */
    public synchronized TaggedWrapper toHandle() throws GeneralSecurityException {
        Keyset w = (Keyset) ((KeysetBuilder) this.value).a();
        if (w.getKeyCount() <= 0) {
            throw new GeneralSecurityException("empty keyset");
        } else {
            return new TaggedWrapper(17, w);
        }
    }

    @Override
    public String toString() {
        // Keyset holders print key info rather than key material, and ContentInfo holders show the
        // wrapped object; all others use the default Object string.
        switch (this.type) {
            case 17: {
                return Util.getKeysetInfo((Keyset) this.value).toString();
            }
            case 2: {
                return "ContentInfoCompat{" + this.value + "}";
            }
            default: {
                return super.toString();
            }
        }
    }

    /**
     * Turns a tag-17 keyset into one primitive of the requested class, in two passes. The first
     * pass validates the enabled keys: each must have key data, a known prefix and a known status.
     * At most one may carry the primary id, and at least one key must be enabled. A primary is
     * required unless every enabled key is asymmetric public.
     */
    public Object getPrimitive(Class paramClass) throws GeneralSecurityException {
        PrimitiveWrapper wrapper = (PrimitiveWrapper) Registry.wrappers.get(paramClass);
        Class clazz = wrapper == null ? null : wrapper.getInputPrimitiveClass();
        // Checked first so that a missing wrapper fails before any key is validated or
        // instantiated.
        if (clazz == null) {
            throw new GeneralSecurityException("No wrapper found for ".concat(paramClass.getName()));
        }
        int utilReady = Util.initialized;
        Keyset keyset = (Keyset) this.value;
        int primaryId = keyset.getPrimaryKeyId();
        Iterator iter = keyset.getKeyList().iterator();
        boolean allPublic = true;
        int enabledCount = 0;
        boolean foundPrimary = false;
        KeyStatusType enabled = KeyStatusType.ENABLED;
        while (iter.hasNext()) {
            ConsumerFactory ck = (ConsumerFactory) iter.next();
            if (ck.getStatus() != enabled) {
                continue;
            }
            if (!ck.hasKeyData()) {
                throw new GeneralSecurityException(String.format("key %d has no key data", Integer.valueOf(ck.getKeyId())));
            }
            if (ck.getOutputPrefixType() == OutputPrefixType.UNKNOWN_PREFIX) {
                throw new GeneralSecurityException(String.format("key %d has unknown prefix", Integer.valueOf(ck.getKeyId())));
            }
            if (ck.getStatus() == KeyStatusType.UNKNOWN_STATUS) {
                throw new GeneralSecurityException(String.format("key %d has unknown status", Integer.valueOf(ck.getKeyId())));
            }
            if (ck.getKeyId() == primaryId) {
                if (foundPrimary) {
                    throw new GeneralSecurityException("keyset contains multiple primary keys");
                }
                foundPrimary = true;
            }
            if (ck.getKeyData().getKeyMaterialType() != KeyMaterialType.ASYMMETRIC_PUBLIC) {
                allPublic = false;
            }
            enabledCount++;
        }
        if (enabledCount == 0) {
            throw new GeneralSecurityException("keyset must contain at least one ENABLED key");
        }
        if (!foundPrimary && !allPublic) {
            throw new GeneralSecurityException("keyset doesn't contain a valid primary key");
        }

        // The second pass builds the primitive set, adding only enabled keys, each with its
        // primitive from the registry and an identifier derived from its prefix.
        PrimitiveSet primitiveSet = new PrimitiveSet();
        primitiveSet.entries = new ConcurrentHashMap<>();
        primitiveSet.primitiveClass = clazz;
        for (ConsumerFactory key : (List<ConsumerFactory>) keyset.getKeyList()) {
            if (key.getStatus() == enabled) {
                Object primitive = Registry.getPrimitive(key.getKeyData().getTypeUrl(), key.getKeyData().getValue(), clazz);
                if (key.getStatus() != enabled) {
                    throw new GeneralSecurityException("only ENABLED key is allowed");
                }
                byte[] identifier;
                int prefix = key.getOutputPrefixType().ordinal();
                // The identifier depends on the prefix ordinal. Ordinal 1 gives five bytes, 0x01
                // followed by the big-endian key id. Ordinals 2 and 4 give 0x00 followed by the
                // id. Ordinal 3 uses the raw prefix, and anything else throws. Example: key id
                // 0x01020304 with ordinal 1 gives 01 01 02 03 04.
                switch (prefix) {
                    case 1:
                        identifier = ByteBuffer.allocate(5).put((byte) 1).putInt(key.getKeyId()).array();
                        break;
                    case 2:
                    case 4:
                        identifier = ByteBuffer.allocate(5).put((byte) 0).putInt(key.getKeyId()).array();
                        break;
                    case 3:
                        identifier = CryptoFormat.RAW_PREFIX;
                        break;
                    default:
                        throw new GeneralSecurityException("unknown output prefix type");
                }

                KeyStatusType status = key.getStatus();
                OutputPrefixType pt = key.getOutputPrefixType();
                PrimitiveEntry entry = new PrimitiveEntry(primitive, identifier, status, pt);
                ArrayList entries = new ArrayList<>();
                entries.add(entry);
                byte[] entryId = entry.getIdentifier();
                Prefix prefixKey = new Prefix(entryId);
                ConcurrentHashMap map = (ConcurrentHashMap) primitiveSet.entries;
                // put returns the list already held for this identifier. If there was one, it is
                // replaced by the old entries plus the new one, so keys sharing an identifier,
                // such as several raw keys, keep their insertion order in one list.
                List previous = (List) map.put(prefixKey, Collections.unmodifiableList(entries));
                if (previous != null) {
                    ArrayList merged = new ArrayList<>();
                    merged.addAll(previous);
                    merged.add(entry);
                    map.put(prefixKey, Collections.unmodifiableList(merged));
                }

                // Only the key whose id equals the primary id becomes primary; the lookup check
                // finds the entry that was just added.
                if (key.getKeyId() == keyset.getPrimaryKeyId()) {
                    if (entry.status != enabled) {
                        throw new IllegalArgumentException("the primary entry has to be ENABLED");
                    }
                    if (primitiveSet.getPrimitive(entry.getIdentifier()).isEmpty()) {
                        throw new IllegalArgumentException("the primary entry cannot be set to an entry which is not held by this primitive set");
                    }
                    primitiveSet.primary = entry;
                }
            }
        }

        // The wrapper is fetched again and must take exactly the class the set was built for; its
        // wrap result is what callers cast to the requested primitive type.
        PrimitiveWrapper wrapper2 = (PrimitiveWrapper) Registry.wrappers.get(paramClass);
        Class head = (Class) primitiveSet.primitiveClass;
        if (wrapper2 == null) {
            throw new GeneralSecurityException("No wrapper found for ".concat(head.getName()));
        }
        if (!wrapper2.getInputPrimitiveClass().equals(head)) {
            throw new GeneralSecurityException("Wrong input primitive class, expected " + wrapper2.getInputPrimitiveClass() + ", got " + head);
        }
        return wrapper2.wrap(primitiveSet);
    }

    /**
     * A null view is a no-op; otherwise the soft keyboard is hidden for the view's window.
     */
    public void hideKeyboard() {
        View tmp = (View) this.value;
        if (tmp != null) {
            ((InputMethodManager) tmp.getContext().getSystemService("input_method"))
                    .hideSoftInputFromWindow(tmp.getWindowToken(), 0);
        }
    }

    /**
     * Linear scan of the key list held through the builder in value; it returns true on the first
     * key whose id equals id.
     */
    public boolean hasKeyId(int id) {
        synchronized (this) {
            Iterator i = Collections.unmodifiableList(((Keyset) ((KeysetBuilder) this.value).b).getKeyList()).iterator();
            boolean hasKeyId = false;
            while (i.hasNext()) {
                if (((ConsumerFactory) i.next()).getKeyId() != id) {
                    continue;
                } else {
                    return true;
                }
            }
            return hasKeyId;
        }
    }

    /**
     * Creates a new enabled key from the template, giving it a random id that the current keyset
     * does not use yet. An UNKNOWN prefix in the template becomes TINK. The key is returned but
     * not added to the keyset here.
     */
    public ConsumerFactory createKey(KeyTemplate temp) throws GeneralSecurityException {
        synchronized (this) {
            KeyData key = Registry.newKeyData(temp);

            int id;
            synchronized (this) {
                // Pick a random key id that the keyset does not use yet
                id = nextNonZeroInt();
                // Each candidate is redrawn until hasKeyId reports it unused, so two keys in the
                // keyset never share an id.
                while (hasKeyId(id)) {
                    id = nextNonZeroInt();
                }
            }

            OutputPrefixType oPref = temp.getOutputPrefixType();
            if (oPref == OutputPrefixType.UNKNOWN_PREFIX) {
                oPref = OutputPrefixType.TINK;
            }

            x_2 k = ConsumerFactory.newBuilder();
            k.c();
            ConsumerFactory.setKeyData((ConsumerFactory) k.b, key);
            k.c();
            ConsumerFactory.setKeyId((ConsumerFactory) k.b, id);
            k.c();
            ConsumerFactory.setEnabled((ConsumerFactory) k.b);
            k.c();
            ConsumerFactory.setOutputPrefixType((ConsumerFactory) k.b, oPref);
            return (ConsumerFactory) k.a();
        }
    }

    /**
     * Parses and validates the serialized key format, creates a key, and packs it as KeyData with
     * the manager's type URL. Protobuf parse errors are rethrown as GeneralSecurityException.
     */
    public KeyData serializeKey(j_2 serializedFormat) throws GeneralSecurityException {

        KeyTypeManager manager = (KeyTypeManager) this.value;

        try {
            KeyFactory factory = manager.keyFactory();
            a_2 format = factory.parseKeyFormat(serializedFormat);
            factory.validateKeyFormat(format);
            a_2 a = (a_2) factory.createKey(format);
            x_2 t = KeyData.newBuilder();
            String typeUrl = manager.getKeyType();
            t.c();
            KeyData.setTypeUrl((KeyData) t.b, typeUrl);

            i_2 bs;
            try {
                // The output array is sized from the key itself, and the check below throws unless
                // the write filled it exactly, as the error message states.
                byte[] output = new byte[a.a()];
                m_2 b = new m_2(output, output.length);
                a.d(b);
                if (b.c - b.d == 0) {
                    bs = new i_2(output);
                } else {
                    throw new IllegalStateException("Did not write as much data as expected.");
                }
            } catch (IOException iOException) {
                throw new RuntimeException(a.b("ByteString"), iOException);
            }

            t.c();
            KeyData.setValue((KeyData) t.b, bs);

            KeyMaterialType materialType;
            // Kinds 5 and 6 produce REMOTE material; every other kind, including unknown ones, is
            // marked SYMMETRIC.
            switch (manager.kind) {
                case 0: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                case 1: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                case 2: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                case 3: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                case 4: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                case 5: {
                    materialType = KeyMaterialType.REMOTE;
                    break;
                }
                case 6: {
                    materialType = KeyMaterialType.REMOTE;
                    break;
                }
                case 7: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                case 8: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                case 9: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
                default: {
                    materialType = KeyMaterialType.SYMMETRIC;
                    break;
                }
            }
            t.c();
            KeyData.setKeyMaterialType((KeyData) t.b, materialType);
            return (KeyData) t.a();
        } catch (InvalidProtocolBufferException e) {
            throw new GeneralSecurityException("Unexpected proto", e);
        }
    }

    /**
     * Runs the pending actions through the object held in value.
     */
    public void execPendingActions() {
        ((androidx.fragment.app.p_2) this.value).d.M();
    }

    /**
     * Generic erasure makes the cast to T a no-op at runtime, so a checked exception leaves the
     * method as-is. The RuntimeException return type lets callers write throw rethrow(x), which
     * marks the spot as unreachable for the compiler.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
