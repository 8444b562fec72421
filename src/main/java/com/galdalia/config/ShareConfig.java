/*
 * Handles "nativeShare" calls coming from Flutter by building an ACTION_SEND intent and showing it
 * in a system chooser. When an image path is given the image route is used; otherwise the text
 * route is used. Each route answers the Result once, either with success true after starting the
 * chooser or with an error code, and the caller in onMethodCall catches anything the text route
 * throws.
 */
package com.galdalia.config;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class ShareConfig implements MethodChannel.MethodCallHandler {
    @NotNull
    private final FlutterActivity activity;
    
    public ShareConfig(@NotNull FlutterActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        // Any other method name gets notImplemented, so Flutter sees that the method is missing
        // rather than an error.
        if ("nativeShare".equals(call.method)) {
            // Missing arguments become empty strings, so the length checks further down never
            // receive null.
            String title = call.argument("title");
            if (title == null) {
                title = "";
            }
            String text = call.argument("text");
            if (text == null) {
                text = "";
            }
            String imagePath = call.argument("imagePath");
            if (imagePath == null) {
                imagePath = "";
            }
            try {
                // A non-empty image path takes priority: title is then ignored, and text is
                // attached only as EXTRA_TEXT.
                if (imagePath.length() > 0) {
                    shareImage(imagePath, text, result);
                } else {
                    shareText(text, title, result);
                }
            } catch (Exception e) {
                // Catches failures from shareText, for example from startActivity. shareImage
                // reports its own errors after checking that the file exists.
                result.error("SHARE_ERROR", "\u5206\u4eab\u5931\u8d25: " + e.getMessage(), null);
            }
        } else {
            result.notImplemented();
        }
    }
    
    private void shareText(String text, String subject, MethodChannel.Result result) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // An empty title adds no subject extra, so the receiving app sees no subject at all.
        if (subject.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        Intent chooser = Intent.createChooser(intent, "\u5206\u4eab\u5230");
        activity.startActivity(chooser);
        // Success means the chooser was started, not that the user actually shared anything.
        result.success(Boolean.TRUE);
    }
    
    private void shareImage(String imagePath, String text, MethodChannel.Result result) {
        File file = new File(imagePath);
        // A missing file is reported as FILE_NOT_FOUND and no intent is built.
        if (!file.exists()) {
            result.error("FILE_NOT_FOUND", "\u56fe\u7247\u6587\u4ef6\u4e0d\u5b58\u5728: " + imagePath, null);
            return;
        }
        try {
            // The authority is the package name plus ".fileprovider" and has to match a provider
            // declared for the app. getUriForFile throws when the file lies outside that
            // provider's configured paths.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The MIME type is always image/png, whatever the file's real format or extension.
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (text.length() > 0) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Grants read access so the receiving app can open the content URI, which it could not
            // read otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "\u5206\u4eab\u56fe\u7247");
            activity.startActivity(chooser);
            result.success(Boolean.TRUE);
        } catch (Exception e) {
            result.error("SHARE_IMAGE_ERROR", "\u5206\u4eab\u56fe\u7247\u5931\u8d25: " + e.getMessage(), null);
        }
    }
}
