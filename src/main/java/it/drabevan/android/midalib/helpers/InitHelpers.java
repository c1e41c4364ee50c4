package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class InitHelpers {

    //region Parte relativa init dirs

    /**
     * Ritorna il path della directory privata dei file dell'app
     * @return
     */
    public static String getEXTDATAPATH(final Context ctx)
    {
        // files be deleted when your application is uninstalled and the file can be accessed by only your application.
        File ext_file = ctx.getFilesDir();
        // getFilesDir is app-internal storage and is removed when the app is uninstalled.
        return ext_file.getAbsolutePath();
    }

    public static String getCACHEDATAPATH(final Context ctx)
    {
        File ext_path = ctx.getCacheDir();
        return ext_path.getAbsolutePath();
    }

    public static void initCACHEDATAPATH(final Context ctx)
    {
    }

    public static void initEXTDATAPATH(final Context ctx)
    {
    }

    //endregion

    //region File support

    /**
     * Legge un file dagli assets concatenandone le righe; in caso di errore ritorna una stringa vuota
     *
     * @param fileName
     * @return
     */
    public static String readFilefromAsset(AssetManager assm, String fileName) {

        // Lines are joined with no separator, so "a\nb" becomes "ab". The reader uses the platform
        // default charset.
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            String sCurrentLine;
            br = new BufferedReader(new InputStreamReader(assm.open(fileName)));
            while ((sCurrentLine = br.readLine()) != null) {
                sb.append(sCurrentLine);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Any partial content is discarded, so a read error always returns an empty string.
            sb = new StringBuilder();
        } finally {
            // Closing happens in finally so the asset stream is released on both success and
            // failure.
            try {
                if (br != null) br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    //endregion
}
