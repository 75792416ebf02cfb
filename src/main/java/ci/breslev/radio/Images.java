/*
 * Shares one cached JPEG with other apps by content URI. Only openFile does real work: query and
 * insert return null, delete and update report 0 rows, and getType reports image/jpeg for any URI.
 */
package ci.breslev.radio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Fournisseur de contenu minimal qui sert uniquement « citation.jpg » du cache, en lecture seule. */
public class Images extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] args, String o) { return null; }
    @Override public String getType(Uri u) { return "image/jpeg"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] args) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Only the last path segment is checked, so every accepted URI maps to the same file and
        // no other name reaches the cache directory.
        if (!"citation.jpg".equals(u.getLastPathSegment())) throw new FileNotFoundException();
        // The file always opens read-only whatever mode is asked for, and a missing file raises
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "citation.jpg"), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
