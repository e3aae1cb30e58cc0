/*
 * Stateless static helpers: conversion between device-zone and server times, elapsed-time text,
 * bitmap rounding, merging and scaling, a disk-cache thumbnail lookup, dp conversion, a coloured
 * rounded background, and saving or deleting images in the one picture folder that getImagePath
 * picks.
 */
package com.zendara.beacon.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendara.beacon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers for time, bitmaps, files and small UI tasks.
 */
public class Tools {

    /**
     * Device colours 0, 1 and 2 as the colour buttons of a device show them.
     */
    private static final int[] DEVICE_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFFB8C00};

    /**
     * Server times are UTC wall-clock times read as local ones; this shifts one to local time.
     */
    public static Date formatServerTime(Date d) {
        if (d == null) {
            return null;
        }
        // Adds the device zone's offset at that instant: in UTC+8 a server 10:00 becomes 18:00
        // local.
        return new Date(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()));
    }

    public static String formatDate2String(Date d) {
        if (d == null) {
            return "";
        }
        // A new formatter per call, in the default zone and locale, so no SimpleDateFormat is
        // shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
    }

    /**
     * Now on the server's clock, in the same form as the times the server sends.
     */
    public static Date getServerNow() {
        long now = System.currentTimeMillis();
        // Inverse of formatServerTime: in UTC+8 a local 18:00 becomes 10:00.
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }

    /**
     * Time from a server time to now, as "X days Y hours Z minutes".
     */
    public static String getDiffTime(Context ct, Date now, Date past) {
        long diff = 0;
        if (now != null && past != null) {
            // Only past is shifted, so now should be a local time such as new Date(). Negative
            // gaps count as 0, a null argument gives 0, and the result is whole minutes rounded
            // down.
            diff = Math.max(0, now.getTime() - formatServerTime(past).getTime()) / 60000;
        }
        // Example: 1565 minutes give 5 minutes, 26 % 24 = 2 hours and 1 day.
        long minutes = diff % 60;
        long hours = (diff / 60) % 24;
        long days = diff / (60 * 24);
        return days + ct.getString(R.string.day) + hours + ct.getString(R.string.hour)
                + minutes + ct.getString(R.string.minute);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        return getRoundCornerImage(bitmap, radius);
    }

    public static Bitmap getRoundCornerImage(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is drawn first as a mask; SRC_IN then keeps the bitmap's pixels
        // only inside it, so the corners stay transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Bitmap combineBitmap(Bitmap background, Bitmap foreground, int x, int y) {
        // The output takes the background's size; any part of the foreground outside it is cut
        // off.
        Bitmap output = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(foreground, x, y, null);
        return output;
    }

    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        Matrix matrix = new Matrix();
        // Each axis scales on its own, so the aspect ratio changes unless the targets keep it:
        // 200x100 to 100x100 gives factors 0.5 and 1.0.
        matrix.postScale((float) (newWidth / bitmap.getWidth()), (float) (newHeight / bitmap.getHeight()));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The image of the URL from the image loader's disk cache, scaled, or the fallback when it is
     * not cached.
     */
    public static Bitmap getShareThumb(Context ct, String imgUrl, int w, int h, Bitmap fallback) {
        // Never loads from the network: an empty URL or an uninitialised loader returns the
        // fallback at once.
        if (imgUrl == null || imgUrl.length() < 1 || !ImageLoader.getInstance().isInited()) {
            return fallback;
        }
        File f = ImageLoader.getInstance().getDiskCache().get(imgUrl);
        // A missing or undecodable cache file also ends in the fallback.
        Bitmap bmp = (f == null) ? null : BitmapFactory.decodeFile(f.getPath());
        return (bmp == null) ? fallback : zoomImage(bmp, w, h);
    }

    public static int dip2px(Context ct, float dpValue) {
        // Adding 0.5 rounds to the nearest pixel for positive values: 3dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dpValue * ct.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Drawable getBackgroundByColor(Context ct, int colorIdx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dip2px(ct, 4));
        // Indexes outside 0..2 use colour 0.
        drawable.setColor(DEVICE_COLORS[(colorIdx >= 0 && colorIdx < DEVICE_COLORS.length) ? colorIdx : 0]);
        return drawable;
    }

    public static String getVersion(Context ct) {
        try {
            return ct.getPackageManager().getPackageInfo(ct.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void showTip(Context ct, String msg) {
        Toast.makeText(ct, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The folder that saveBitmap writes to.
     */
    public static String getImagePath(Context ct) {
        // Same choice as ScreenShot.saveImageToPath: the external pictures folder, else the
        // internal files folder; the result of mkdirs is not checked.
        File dir = ct.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = ct.getFilesDir();
        }
        dir.mkdirs();
        return dir.getPath();
    }

    public static void saveBitmap(Context ct, Bitmap bitmap, String fileName) {
        FileOutputStream out = null;
        try {
            // An existing file of that name is overwritten; write errors are printed and not
            // passed to the caller.
            out = new FileOutputStream(new File(getImagePath(ct), fileName));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deleteTempImage(Context ct, String fileName) {
        // Nothing happens if the file is missing; the result of delete is not used.
        new File(getImagePath(ct), fileName).delete();
    }

    public static void Call(Context ct, String phone) {
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission;
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ct.startActivity(intent);
    }
}
