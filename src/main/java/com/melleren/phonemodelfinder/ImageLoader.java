/*
 * Stores lookup history and cached images under an app folder on external storage, with a "cache"
 * folder holding one JSON file per looked-up number and an "img" folder holding downloaded
 * bitmaps. Init must run first, since every other method builds its paths from PATH. SavePhone and
 * LoadPhone write and read the same JSON layout and date pattern, and ClearHistory empties the
 * cache folder. getBitmapFromURL looks in the img folder first and downloads, then stores a PNG
 * copy, only when no readable local file exists.
 */
package com.melleren.phonemodelfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Empty until Init runs, so earlier calls resolve "cache" and "img" against the process
     * working directory instead of external storage.
     */
    public static String PATH = "";
    public static void Init(Context context){
        PATH = getPath();
        File cache = new File(PATH + "cache");
        if(!cache.exists()){
            // mkdirs also creates any missing parent folders of the app path.
            cache.mkdirs();
        }
        File imgDir = new File(PATH + "img");
        if(!imgDir.exists()){
            imgDir.mkdirs();
        }
    }
    /**
     * One file per operator.number, so saving the same number again overwrites its earlier entry.
     * Any failure is printed and swallowed, which can leave no file or a partial one.
     */
    public static void SavePhone(Operator operator){
        try{
            JSONObject mainJSON = new JSONObject();
            mainJSON.put("type", operator.type);
            mainJSON.put("number", operator.number);
            mainJSON.put("name", operator.name);
            // This pattern must stay identical to the one in LoadPhone, or saved dates fail to
            // parse there.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
            mainJSON.put("date", dateFormat.format(operator.date));

            JSONArray array = new JSONArray();
            for(Phone phone : operator.phoneList){
                JSONObject obj = phone.getJSON();
                array.put(obj);
            }
            mainJSON.put("phones", array);
            // JSONObject.toString() emits no line breaks and escapes any inside strings, so the
            // whole record sits on one line, which is all LoadPhone reads.
            String data = mainJSON.toString();
            FileOutputStream stream = new FileOutputStream(PATH + "/cache/" + operator.number);
            PrintWriter writer = new PrintWriter(stream);
            writer.write(data);
            writer.close();
            stream.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void ClearHistory(){
        try{
            File folder = new File(PATH + "/cache/");
            // listFiles returns null for a missing folder, and the loop's exception is then caught
            // by the outer handler.
            File[] files = folder.listFiles();
            for(File file : files){
                try{
                    file.delete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds one Operator subclass per cache file, in whatever order listFiles returns.
     */
    public static List<Operator> LoadPhone(){
        List<Operator> result = new ArrayList<Operator>();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        try{
            File folder = new File(PATH + "/cache/");
            File[] files = folder.listFiles();
            for(File file : files){
                BufferedReader reader = new BufferedReader(new FileReader(file));
                // Only the first line is read, matching the single-line JSON that SavePhone
                // writes.
                String line = reader.readLine();
                reader.close();
                JSONObject mainObject = new JSONObject(line);
                // valueOf throws for a name that is not a Type constant, which ends the whole
                // scan.
                Operator.Type type = Operator.Type.valueOf(mainObject.getString("type"));
                String number = mainObject.getString("number");
                String name = mainObject.getString("name");
                String date = mainObject.getString("date");
                Date dt = dateFormat.parse(date);
                Operator operator = null;
                switch (type){
                    case MTN:
                        operator = new MTN(number);
                        break;
                    case Rightel:
                        operator = new Rightel(number);
                        break;
                    case MCI:
                        operator = new MCI(number);
                        break;
                    case Unknown:
                        // Skips the file and moves to the next one, since continue here applies to
                        // the enclosing for loop.
                        continue;
                }
                operator.date = dt;
                operator.name = name;

                JSONArray phones = mainObject.getJSONArray("phones");
                operator.phoneList = new ArrayList<Phone>();
                for(int i=0; i<phones.length(); i++){
                    JSONObject object = (JSONObject) phones.get(i);
                    Phone phone = Phone.LoadFromJSON(object);
                    operator.phoneList.add(phone);
                }
                result.add(operator);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    public static Bitmap getBitmapFromURL(String filename, String url){
        Bitmap bm = null;
        URL urlObj;
        OutputStream output = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        try
        {
            File imageFile = getImageFile(filename);
            // decodeFile returns null for a missing or undecodable file, and that null is what
            // triggers the download branch.
            bm = BitmapFactory.decodeFile(imageFile.getPath());
            if(bm != null){
                Log.d(TAG, "Bitmap loaded locally");
            }else{
                // Only spaces are percent-encoded; other characters pass into URL unchanged.
                url = url.replace(" ", "%20");
                urlObj = new URL(url);
                connection = (HttpURLConnection)urlObj.openConnection();
                connection.setDoInput(true);
                connection.connect();
                is = connection.getInputStream();
                bm = BitmapFactory.decodeStream(is);
                if(bm == null)
                    throw new IOException("Not an image: " + url);

                // Cache the downloaded image for later local loads
                output = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument of 100 has no effect on it.
                bm.compress(Bitmap.CompressFormat.PNG, 100, output);
                Log.d(TAG, "Bitmap loaded from server");
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error");
            e.printStackTrace();
            // Any IOException returns null. That includes a filename rejected by getImageFile and
            // a reply that is not an image, which is then not cached.
            bm = null;
        }
        finally {
            // Streams and the connection are released on every path; errors while closing are
            // ignored.
            try{
                if(output != null)
                    output.close();
                if(is != null)
                    is.close();
                if(connection != null)
                    connection.disconnect();
            }catch (IOException e1){

            }
        }
        return bm;
    }

    public static String getPath(){
        // Ends with a slash, so PATH + "cache" forms a child folder of the app folder.
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.melleren.phonemodelfinder/";
    }

    private static File getImageFile(String filename) throws IOException {
        // Canonical forms resolve ".." and symbolic links before comparing. For example,
        // "../cache/x" resolves into the cache folder, fails the prefix check and is rejected.
        File base = new File(PATH + "/img/").getCanonicalFile();
        File file = new File(base, filename).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Image file name outside image folder: " + filename);
        }
        return file;
    }
}
