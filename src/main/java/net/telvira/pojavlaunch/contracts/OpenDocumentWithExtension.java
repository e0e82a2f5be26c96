package net.telvira.pojavlaunch.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.activity.result.contract.ActivityResultContract;

/** Opens the system document picker for one file extension; "dclanyfile" (no MIME type) takes any file. */
public class OpenDocumentWithExtension extends ActivityResultContract<Object, Uri> {
    private final String mimeType;

    public OpenDocumentWithExtension(String extension) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        mimeType = mime != null ? mime : "*/*";
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType);
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) return null;
        return intent.getData();
    }
}
