/*
 * Static helpers with no shared state: building an HS256-signed JWT from a claim map, a SHA-256
 * hex digest, resizing and Base64-encoding images, copying files and pruning old ones in a
 * wallpaper folder, showing a blocking wait dialog, reducing a width and height to a ratio, and
 * mapping subscription periods to labels. copyFile and cropImage report through Log, which prints
 * only when Constant.DEV_MODE is set. Paths are built by joining strings, so directory arguments
 * need a trailing separator.
 */
package com.bridera.popwallpaper.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.bridera.popwallpaper.Activitys.MyApplication;
import com.bridera.popwallpaper.R;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class Utils {

    /**
     * Copies every claim into a JWT builder and signs it with HS256. The key is a fixed prefix
     * joined to the current UTC hour of day (0 to 23), so a token built at 13:59 UTC and one built
     * at 14:00 UTC use different keys, and a verifier must derive the same hour. Any exception is
     * swallowed and the empty initial value is returned.
     */
    public static String getTKN(HashMap<String, String> claims){
        String dpxtkn = "";
        try {
            JwtBuilder builder = Jwts.builder();
            // Each value is added as a string claim; a null map throws here and falls through to
            // the empty return.
            claims.forEach((key, val) -> builder.claim(key, val));
            // Create the Calendar object from the Calendar class
            Calendar calendar = Calendar.getInstance();
            // Set the Timezone to UTC
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Get the current hour in UTC
            String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            // Create the signature
            dpxtkn = builder.signWith(SignatureAlgorithm.HS256, ("dpxtkn_" + hour).getBytes()).compact();
        } catch (Exception e) {
        }
        return dpxtkn;
    }
    /**
     * Hashes the UTF-8 bytes of input with SHA-256 and returns 64 lowercase hex characters, or
     * null if anything throws, such as on a null input.
     */
    public static String computeHash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for(int i = 0; i < hash.length; ++i) {
                // Adding 256 to the unsigned byte always gives three hex digits from 100 to 1ff,
                // so dropping the first keeps the leading zero: byte 0x0a gives 266, then "10a",
                // then "0a".
                String hex = Integer.toHexString((hash[i] & 255) + 256);
                hexString.append(hex.substring(1));
            }

            return hexString.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Masks out the screen-size bits and compares them against LARGE, so both large and
     * extra-large screens count as tablets.
     */
    public static boolean isTablet(Context mContext){

        return (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }
    /**
     * Builds, shows and returns a wait dialog with the standard loading text; the caller keeps the
     * returned dialog to dismiss it when the work ends.
     */
    public static ProgressDialog waitDialog(Context context){
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.DialogAlertTheme);

        progressDialog.setMessage(context.getString(R.string.wait_loading)); // Setting Message
        progressDialog.setCancelable(true);
        // The later call wins, so back presses and outside touches do not close the dialog; only
        // dismiss, including through the Cancel button, does.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });

        progressDialog.show(); // Display Progress Dialog
        return progressDialog;
    }
    public static ProgressDialog waitDialogMessage(Context context, String message){
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.DialogAlertTheme);

        progressDialog.setMessage(message); // Setting Message
        progressDialog.setCancelable(true);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });

        progressDialog.show(); // Display Progress Dialog
        return progressDialog;
    }

    /**
     * Copies the content behind inUri to dirName + newFileName, creating the directory first.
     * Every exception, including a failed open of the source, is caught and passed to Log, so the
     * method never throws and gives the caller nothing to check.
     */
    public static void copyFile(Context context, Uri inUri, String dirName, String newFileName) {
        try {
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(inUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            OutputStream out = new FileOutputStream(dirName + newFileName);
            byte[] buf = new byte[1024];
            int len;
            // Both streams close when this block ends, after a failed read or write as well.
            try (InputStream input = in; out) {
                while ((len = input.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }


        } catch (FileNotFoundException e) {
            Log(e.getMessage());
        } catch (Exception e) {
            Log(e.getMessage());
        }
    }

    /**
     * Overwrites originalFile with a full-height, horizontally centred crop whose width is height
     * × factor × 1.2, saved as JPEG at quality 100. For a 3000×2000 image and factor "0.5", the
     * crop is 1200 wide and starts at x = 1500 − 600 = 900. Parse, decode, crop and write failures
     * propagate to the caller.
     */
    static public void cropImage(File originalFile, String scaleFactor) throws Exception {


        Bitmap originalBitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());



        float factor = Float.parseFloat(scaleFactor); //0-1

        // crop the width around the centre, derived from the height and the factor
        int finalWidth = originalBitmap.getWidth();
        int finalHeight = originalBitmap.getHeight();
        finalWidth = (int) (finalHeight * factor * 1.2);
        Bitmap finalBitmap = Bitmap.createBitmap(originalBitmap,
                originalBitmap.getWidth()/2 - finalWidth/2,
                0,
                finalWidth,
                finalHeight);

        // Writes to the path it read from, so the source image is replaced.
        FileOutputStream out = new FileOutputStream(originalFile.getAbsolutePath());
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();


        Log("resize: "+originalBitmap.getWidth()+"x"+originalBitmap.getHeight()
                +"/"+finalWidth+"x"+finalHeight);

   }

    /**
     * When the image is wider than 1000 px, scales it to 1000 px wide and keeps the aspect ratio,
     * then returns the JPEG bytes (quality 90) as Base64. A 2000×3000 image gives factor 0.5 and
     * becomes 1000×1500; an 800 px wide image is encoded at its own size.
     */
    static public String getImageBase64 (File originalFile) {

        Bitmap originalBitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());
        Bitmap finalBitmap = originalBitmap;

        // Resize image if wider than 1000px
        if (originalBitmap.getWidth()>1000) {


            float factor = (float) ((double) 1000 / originalBitmap.getWidth()); //0-1


            int finalWidth = 1000;
            int finalHeight = (int) (originalBitmap.getHeight() * factor);
            finalBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    finalWidth,
                    finalHeight,
                    true);
        }

        // Get base64 from finalBitmap
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        byte[] imageBytes = outputStream.toByteArray();
        // Base64.DEFAULT wraps the output, so the returned string contains line breaks.
        String encImage= Base64.encodeToString(imageBytes,Base64.DEFAULT);
        return encImage;

    }

    /**
     * Maps the ISO 8601 durations P1M, P1W and P1Y to Monthly, Weekly and Yearly. Any other value
     * comes back unchanged, and a null argument throws from the string switch.
     */
    static public String getPeriod(String period) {

        String duration = period;
        switch (period) {
            case "P1M":
                duration = "Monthly";
                break;
            case "P1W":
                duration = "Weekly";
                break;
            case "P1Y":
                duration = "Yearly";
                break;
        }

        return duration;
    }

    /**
     * Divides both sides by their greatest common divisor and puts the larger side first, so
     * 1920×1080 and 1080×1920 both give {16, 9}. Equal sides take the else branch and give {1, 1};
     * 0×0 divides by zero.
     */
    public static int[] ratio(int w, int h) {

        int[] ratio = new int[2];

        int gcd = gcd(w, h);
        if (w > h){
            ratio[0] = w / gcd;
            ratio[1] = h / gcd;
        }
        else {
            ratio[0] = h / gcd;
            ratio[1] = w / gcd;
        }


        return ratio;
    }

    /**
     * Euclid's algorithm by recursion: gcd(1920, 1080) passes through (1080, 840), (840, 240) and
     * (240, 120) to (120, 0) and returns 120.
     */
    private static int gcd(int p, int q) {
        if (q == 0) {
            return p;
        }
        return gcd(q, p % q);
    }

    // delete old files in folder wallpaper
    static public void cleanDir(String dirPath, String lockscreen, String homescreen){
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        // Pruning starts only when the folder holds more than 10 entries; otherwise nothing is
        // deleted.
        int dirSize = 10;

        if(files!=null && files.length > dirSize) {

            int i=0,j=0;

            // Keyed by last-modified time, so iteration runs oldest first; entries with the same
            // time share one key, and only the last one put stays a candidate.
            TreeMap<Long, String> sets = new TreeMap<Long, String>();
            for (i = 0; i < files.length; i++) {

                // The current lock-screen and home-screen names and the two fixed custom names are
                // never deleted.
                if (files[i].getName().equals(lockscreen)) continue;
                if (files[i].getName().equals(homescreen)) continue;
                if (files[i].getName().equals("custom-lw-live")) continue;
                if (files[i].getName().equals("custom-lw")) continue;
                sets.put(files[i].lastModified(), files[i].getName());
            }
            for (Map.Entry<Long, String> entry : sets.entrySet()) {
                String value = entry.getValue();
                j++;
                // Deletes the oldest files.length − 10 candidates. With 14 entries, the four
                // oldest go.
                if(j<=files.length-dirSize){
                    File temp = new File(dirPath + value);
                    deleteRecursive(temp);
                }
            }

        }
    }
    /**
     * Deletes children before their directory, because deleting a directory succeeds only when it
     * is empty.
     */
    static private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()){
                deleteRecursive(child);
            }

        fileOrDirectory.delete();
    }


    /**
     * Prints debug output only when Constant.DEV_MODE is set; all three loggers use the same tag.
     */
    static public void Log(String message){
        if(Constant.DEV_MODE) Log.d("DeepXDEV", message);
    }

    static public void eLog(String message){

            Log.d("DeepXDEV", message);
    }
    /**
     * In dev mode, also passes the parameter and value pair to the application's simpleEvent.
     */
    static public void dLog(String parameter, String value){
        if(Constant.DEV_MODE){
            Log.d("DeepXDEV", parameter+":"+value);

            MyApplication.getInstance().simpleEvent(parameter, value);

        }
    }

}
