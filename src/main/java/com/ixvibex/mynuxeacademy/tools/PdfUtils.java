/*
 * Loads PDFs into a WebView and copies bundled assets to the file system. loadPdf reads a stream
 * fully into memory, Base64-encodes it into a data URI, and passes it to a page-side loadPDF
 * function through a javascript: URL. copyAssetFolder walks an asset directory recursively,
 * handing each file to copyAsset, which streams it out through copyFile. It returns true only if
 * every copy below it succeeded.
 */
package com.ixvibex.mynuxeacademy.tools;

import android.content.res.AssetManager;
import android.util.Base64;
import android.webkit.WebView;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tools for loading Pdfs in a WebView and copying asset files and folders
 */
public final class PdfUtils {

    private final static Logger log = LoggerFactory.getInstance("PdfUtils");

    /**
     * Load Pdf in the exam webview after Base64 InputStream encoded
     */
    public static void loadPdf(final WebView mWebView, final InputStream pdfInputStream) {
        // If encoding fails, base64Encode returns an empty string and the URI is only the prefix.
        final String pdfBase64 = "data:application/pdf;base64," + base64Encode(pdfInputStream);
        // The page loaded in the WebView must define loadPDF. The encoded text has no quotes or
        // line breaks, so it sits directly inside the single-quoted argument.
        mWebView.loadUrl("javascript:(function() { " + "loadPDF('" + pdfBase64 + "');" + "})()");
    }

    /**
     * Base64 encode inputStream
     *
     * @return String
     */
    private static String base64Encode(final InputStream inputStream) {
        String base64Result = "";
        try {
            final ByteArrayOutputStream pdfBytes = new ByteArrayOutputStream();
            // Bytes are read in large chunks. Only the read count is copied into an exact-size
            // array before writing, so stale buffer contents never reach the output.
            byte[] buffer = new byte[10000000];
            int read;
            // Stops on end of stream (-1) and also on a zero-length read.
            while ((read = inputStream.read(buffer)) > 0) {
                byte[] base64Buffer = new byte[read];
                for (int i = 0; i < base64Buffer.length; i++) {
                    base64Buffer[i] = buffer[i];
                }
                pdfBytes.write(base64Buffer);
            }
            // NO_PADDING drops trailing '=' characters and NO_WRAP keeps the result on one line.
            base64Result = Base64.encodeToString(pdfBytes.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IOException e) {
            if (log.isWarnEnabled()) {
                log.warn("PDF : Failed to base64Encode", e);
            }
        }
        return base64Result;
    }

    /**
     * Copy Asset folder recursively
     *
     * @return boolean
     */
    public static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            String[] files = assetManager.list(fromAssetPath);
            // Creates the target and any missing parents; an already existing folder is fine.
            new File(toPath).mkdirs();
            boolean res = true;
            // With &= one failed entry turns the result false, while the loop still copies the
            // remaining entries.
            for (String file : files) {
                // Names with a dot, such as "doc.pdf", are copied as files; names without one,
                // such as "fonts", are treated as subfolders.
                if (file.contains("."))
                    res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
                else
                    res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
            }
            return res;
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("PDF : Failed to copy asset folder ", e);
            }
            return false;
        }
    }

    /**
     * Copy Asset file from path
     *
     * @return boolean
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream in = assetManager.open(fromAssetPath);
            // Creates the file if absent; FileOutputStream then truncates any existing content.
            new File(toPath).createNewFile();
            OutputStream out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("PDF : Failed to copy asset", e);
            }
            return false;
        }
    }

    /**
     * Copy an input stream into an output stream
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1, writing only the bytes actually read.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    //util class
    private PdfUtils() {
    }
}
