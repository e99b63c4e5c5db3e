/*
 * Exposes three JavaScript calls for an update package kept as update.zip in the app's private
 * files directory. checkForUpdate compares the installed package's version name with the value
 * from getLatestVersion. downloadUpdate streams the body read from a fixed HTTP address into
 * update.zip. installUpdate only checks that this file exists and resolves without further work.
 * The download has to come before installation, because both use the same path and installUpdate
 * rejects while the file is absent.
 */
package com.weldeto.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {
    private static final String TAG = "LiveUpdatePlugin";
    private static final String UPDATE_URL = "https://votre-serveur.com/updates";

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        try {
            String currentVersion = getCurrentVersion();
            String latestVersion = getLatestVersion();
            
            JSObject result = new JSObject();
            // Any difference between the strings counts as an update, whichever is newer. With an
            // installed version name of "1.0.0", hasUpdate is false.
            result.put("hasUpdate", !currentVersion.equals(latestVersion));
            result.put("version", latestVersion);
            
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Erreur lors de la vérification de mise à jour", e);
        }
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        try {
            // Connection and copy failures arrive as exceptions, which the catch below turns into
            // a rejection carrying the exception.
            File updateFile = downloadUpdateFile();
            if (updateFile != null) {
                call.resolve();
            } else {
                call.reject("Échec du téléchargement de la mise à jour");
            }
        } catch (Exception e) {
            call.reject("Erreur lors du téléchargement", e);
        }
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        try {
            // This is the same path that downloadUpdateFile writes to.
            File updateFile = new File(getContext().getFilesDir(), "update.zip");
            if (updateFile.exists()) {
                call.resolve();
            } else {
                call.reject("Fichier de mise à jour non trouvé");
            }
        } catch (Exception e) {
            call.reject("Erreur lors de l'installation", e);
        }
    }

    private String getCurrentVersion() throws PackageManager.NameNotFoundException {
        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
        // The flag 0 requests no extra package details, since only versionName is read here.
        return packageInfo.versionName;
    }

    private String getLatestVersion() throws IOException {
        // Pour l'instant, on retourne une version fixe
        return "1.0.0";
    }

    private File downloadUpdateFile() throws IOException {
        // Télécharger le fichier de mise à jour depuis votre serveur
        URL url = new URL(UPDATE_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();

        // Any earlier update.zip is overwritten. An exception during the copy deletes the partial
        // file, so installUpdate does not take it for a complete update.
        File file = new File(getContext().getFilesDir(), "update.zip");
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(file)) {
            // The loop copies in 4096-byte chunks and writes only as many bytes as each read
            // returned, because the final chunk is usually shorter. It stops when read signals end
            // of stream with -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        // This point is reached only after the whole stream has been copied, so the returned file
        // is complete.
        return file;
    }
}
