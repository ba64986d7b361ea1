/*
 * Static helpers for ad media playback. They read the music stream's current and maximum volume,
 * turn VAST-style offsets into milliseconds, tell inline VAST XML from a URL, decode Base64 text,
 * read one serialized object, make a random numeric id, and read a first frame, duration or size
 * from a local video file. The offset, random-id and video helpers catch their own failures and
 * return a fallback of 0, -1 or null instead of throwing. The only instance state is errorCode,
 * which is written through the static setErrorCode.
 */
package com.sdk.impression;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

@TargetApi(14) public final class MediaUtil {
    /**
     * Defaults to 0 and is changed through setErrorCode.
     */
    public int errorCode = 0;

    /**
     * Returns the STREAM_MUSIC volume as an index on the device's own scale, from 0 up to
     * getMaxVolume, not as a 0..1 fraction. Returns 0 when the system gives no AudioManager.
     */
    public static float getCurrentVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    // Parses an offset given as HH:mm:ss[.mmm] or as a percentage of the duration; -1 if it is invalid.
    public static long parseOffset(long duration, String str) {
        try {
            // A null str throws NullPointerException at trim(), and the catch turns that into -1;
            // a blank string also gives -1.
            if (TextUtils.isEmpty(str.trim())) {
                return -1;
            }
            if (!str.endsWith("%")) {
                // Any fractional part is dropped, so milliseconds never reach the result:
                // "00:01:05.500" is handled as "00:01:05".
                if (str.contains(".")) {
                    str = str.substring(0, str.indexOf("."));
                }
                String[] split = str.split(":");
                // Example: "00:01:05" gives (0*3600 + 1*60 + 5) * 1000 = 65000 ms. Two fields,
                // four fields or a non-numeric field give -1. The sum is computed in int before
                // the cast to long.
                return split.length != 3 ? -1 : (long) (((Integer.parseInt(split[0]) * 3600) + (Integer.parseInt(split[1]) * 60) + Integer.parseInt(split[2])) * 1000);
            } else {
                // Example: with duration 30000, "25%" gives 7500, while "150%" gives 45000 and is
                // clamped to 30000. A non-numeric percentage throws and yields -1.
                Double percent = Double.valueOf(str.substring(0, str.indexOf("%")));
                long offset = (long) (duration * (percent / 100.0d));
                return offset >= duration ? duration : offset;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads one object and closes both streams on every path. Any Exception, such as a bad stream
     * header, an I/O error or an unknown class, returns null; other Throwables are rethrown after
     * closing.
     */
    public static Object deserialize(InputStream inputStream) {
        ObjectInputStream objectInputStream = null;

        try {
            objectInputStream = new ObjectInputStream(inputStream);
            Object readObject = objectInputStream.readObject();
            // Close failures are ignored here so that an object already read is still returned.
            try {
                objectInputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            return readObject;
        } catch (Exception e) {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            return null;
        } catch (Throwable th) {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            throw th;
        }
    }

    public static String generateRandomId() {
        String str;
        try {
            // nextInt(99999999) + 10000000 spans 10000000..109999998, so the id has 8 or 9 digits.
            // Formatting in Locale.US groups with commas, which are stripped.
            str = NumberFormat.getInstance(Locale.US).format((long) (new Random().nextInt(99999999) + 10000000)).replace(",", "");
        } catch (Exception e) {
            // The id is null on failure, so callers must handle a null result.
            e.printStackTrace();
            str = null;
        }
        return str;
    }

    /**
     * Null or empty input returns ""; otherwise the decoded bytes become a String in the platform
     * default charset. Base64.decode throws IllegalArgumentException on malformed input, and that
     * exception reaches the caller.
     */
    public static String decodeBase64(String str) {
        return TextUtils.isEmpty(str) ? "" : new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
    }

    /**
     * A null target is skipped silently.
     */
    public static void setErrorCode(MediaUtil mediaUtil, int errorCode) {
        if (mediaUtil != null) {
            mediaUtil.errorCode = errorCode;
        }
    }

    /**
     * Upper bound of the STREAM_MUSIC index that getCurrentVolume reports; returns 0 when there is
     * no AudioManager.
     */
    public static float getMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    /**
     * True only for non-empty text that contains "VAST" and does not start with "http". A URL that
     * contains "VAST" is therefore loaded by parseOrLoad rather than parsed.
     */
    public static boolean isVastContent(String str) {
        return !TextUtils.isEmpty(str) && str.contains("VAST") && !str.startsWith("http");
    }

    /**
     * Opens the file by path and passes its descriptor to MediaMetadataRetriever, which no longer
     * needs it once setDataSource returns, so the stream is closed right away. Tries the frame at
     * time 0 first, then the retriever's default frame; any exception yields null.
     */
    public static Bitmap getVideoFrame(String str) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            FileInputStream fileInputStream = new FileInputStream(str);
            mediaMetadataRetriever.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
            Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime(0);
            if (frameAtTime == null) {
                frameAtTime = mediaMetadataRetriever.getFrameAtTime();
            }
            mediaMetadataRetriever.release();
            return frameAtTime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Duration metadata is in milliseconds, and the long division truncates before Math.round sees
     * the value, so 2999 ms gives 2. A missing key makes Long.valueOf(null) throw; that case and
     * an unreadable file both give 0.
     */
    public static int getVideoDurationSeconds(String str) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            FileInputStream fileInputStream = new FileInputStream(str);
            mediaMetadataRetriever.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
            String extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            long longValue = Long.valueOf(extractMetadata).longValue();
            return Math.round(longValue / 1000L);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Width in pixels from the file's metadata. If the file can't be opened or the key is absent,
     * parseInt throws and the method returns 0.
     */
    public static int getVideoWidth(String str) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            FileInputStream fileInputStream = new FileInputStream(str);
            mediaMetadataRetriever.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
            String extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            mediaMetadataRetriever.release();
            return Integer.parseInt(extractMetadata);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same steps as getVideoWidth, for the height key; 0 on any failure.
     */
    public static int getVideoHeight(String str) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            FileInputStream fileInputStream = new FileInputStream(str);
            mediaMetadataRetriever.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
            String extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            mediaMetadataRetriever.release();
            return Integer.parseInt(extractMetadata);
        } catch (Exception e) {
            return 0;
        }
    }
}
