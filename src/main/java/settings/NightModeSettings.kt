package settings

import android.content.Context
import android.content.Intent
import app.ftp.model.FtpModeItem
import app.ftp.model.NightModeOption
import util.AccessPathPrefs

/**
 * Reads the saved FTP mode and night mode (both stored as enum ordinals) and checks for the
 * document-tree picker.
 */
object NightModeSettings {

    @JvmStatic
    fun getProtocol(context: Context): FtpModeItem.FtpProtocol {
        val ordinal = AccessPathPrefs.getInt(context, "garnovan.ftpserver.FTPMode", FtpModeItem.FtpProtocol.FTP.ordinal)
        // Stored as an ordinal, so reordering constants changes saved choices, and an index out of
        // range throws.
        return FtpModeItem.FtpProtocol.values()[ordinal]
    }

    @JvmStatic
    fun getCurrentMode(context: Context): NightModeOption.Mode {
        val ordinal = AccessPathPrefs.getInt(context, "Pref.NightMode", NightModeOption.Mode.FOLLOW_SYSTEM.ordinal)
        // Same ordinal rule: reordering or removing Mode constants changes or breaks saved values.
        return NightModeOption.Mode.values()[ordinal]
    }

    /**
     * The document-tree (SAF) picker intent, or null when no activity on the device handles it.
     */
    fun getIntent(context: Context): Intent? {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }
}
