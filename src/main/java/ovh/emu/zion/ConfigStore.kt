package ovh.emu.zion

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

/**
 * The imported WireGuard config, kept encrypted in the "wireguard" preferences with a key of
 * Android's keystore.
 */
class ConfigStore(private val context: Context) {

    /**
     * Opening is tried twice. When both fail, the file and the master key are dropped (the stored
     * config with them) and a last open starts afresh; its failure reaches the caller.
     */
    private val prefs: SharedPreferences = runCatching { open() }
        .recoverCatching { open() }
        .getOrElse {
            context.deleteSharedPreferences(FILE)
            runCatching {
                KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    .deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            }
            open()
        }

    /** The config text; null when none is stored, and setting null removes it. */
    var config: String?
        get() = prefs.getString(KEY, null)
        set(value) {
            prefs.edit().apply { if (value == null) remove(KEY) else putString(KEY, value) }.apply()
        }

    private fun open(): SharedPreferences = EncryptedSharedPreferences.create(
        context, FILE,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

    private companion object {
        const val FILE = "wireguard"
        const val KEY = "config"
    }
}
