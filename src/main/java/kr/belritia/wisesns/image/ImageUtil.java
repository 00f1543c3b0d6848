/*
 * Moves images between the app and the server and prepares them on the device. Chat images and
 * profile pictures are uploaded through Retrofit services on one base URL, as multipart parts
 * named "image", with uuid and mobile as query parameters. Other users' profile pictures are
 * refreshed by asking the sync endpoints for each user's profile value and comparing it with the
 * value cached through Util.Device. Only on a change is the picture downloaded with Glide and
 * saved as "c<mobile>.jpg" in the app's files directory, which getProfileImage reads first so it
 * can display at once. The remaining helpers resize, rotate and JPEG-encode bitmaps.
 */
package kr.belritia.wisesns.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.R;
import kr.belritia.wisesns.UserData;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public class ImageUtil {
    /**
     * Compared against the longer edge; an image at or under it on both sides keeps its size.
     */
    private static int PROFILE_IMAGE_MAX = 500; //프로필 최대 픽셀

    private static Retrofit getRetrofitBaseSetting(){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.chatbox.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }

    /**
     * Uploads a chat image for the given group. The device UUID, with dashes replaced by
     * underscores, and the phone number are read here, and the callback runs when Retrofit
     * completes the call asynchronously.
     */
    public static void sendImage(@NonNull Context ctx, @NonNull File file, @NonNull String group, retrofit2.Callback<ResponseBody> callback){
        Retrofit retrofit = getRetrofitBaseSetting();
        SendImageService service = retrofit.create(SendImageService.class);
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), file);

// MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        Call<ResponseBody> call = service.sendImage(Util.Device.getDeviceUUID(ctx).replaceAll("-","_"),
                Util.Device.getDeviceNumber(ctx),
                group,
                body);

        call.enqueue(callback);
    }

    /**
     * Refreshes cached profile pictures for a list of users with one syncall request. The Handler
     * is created on the calling thread's Looper, so this must be called from a thread that has
     * one, such as the main thread.
     */
    public static void setProfileImage(@NonNull final Context ctx,@NonNull ArrayList<UserData> users, final FrameLayout progress){
        StringBuilder builder = new StringBuilder();
        // Every number gets a trailing comma, so users "A" and "B" give "A,B,", and an empty list
        // sends an empty string.
        for (UserData user : users) {
            builder.append(user.mobile).append(",");
        }

        Map<String,String> map = new HashMap<>();
        map.put("uuid",Util.Device.getDeviceUUID(ctx).replaceAll("-","_"));
        map.put("mobile",Util.Device.getDeviceNumber(ctx));
        map.put("target_mobiles",builder.toString());
        // Query-string prefix for getprofile, with target_mobile left empty so each user's number
        // can be appended below. '+' is written as %2B because a bare '+' in a query string
        // decodes as a space.
        final String profileBody = "uuid="+Util.Device.getDeviceUUID(ctx).replaceAll("-","_")
                +"&mobile="+Util.Device.getDeviceNumber(ctx).replaceAll("\\+","%2B")
                +"&target_mobile=";

        if(progress!=null){
            progress.setVisibility(View.VISIBLE);
        }

        new ApiNetworkUtil.Builder(ctx)
                .url("https://api.chatbox.example/syncall")
                .param(map)
                .handler(new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Only what 1 carries the reply. On success, the "message" array holds one
                        // object per user, each with "profile" and "mobile".
                        if(msg.what==1){
                            try {
                                JSONObject json = new JSONObject(msg.getData().getString("json"));
                                if(json.getBoolean("success")){
                                    JSONArray jarr = json.getJSONArray("message");
                                    for(int i=0; i<jarr.length(); i++){
                                        final String profile = jarr.getJSONObject(i).getString("profile");
                                        final String mobile = jarr.getJSONObject(i).getString("mobile");

                                        // The profile value works as a change marker: a picture is
                                        // downloaded only when the value differs from the one
                                        // cached for that number, and the new value is stored
                                        // before the download finishes.
                                        if(!profile.equals(Util.Device.getImageCache(ctx,mobile))){
                                            Util.Device.setImageCache(ctx,mobile,profile);
                                            Glide.with(ctx)
                                                    .load("https://api.chatbox.example/getprofile?"+profileBody+mobile.replaceAll("\\+","%2B"))
                                                    .asBitmap()
                                                    .into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                            if (resource!=null) {
                                                                // The file is saved under the name that
                                                                // getProfileImage reads, so the next display of this
                                                                // user finds it.
                                                                saveBitmapToFileCache(resource,ctx.getFilesDir().getPath(),"c"+mobile+".jpg");
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }
                        // Any reply, an empty or failed one too, hides the progress view.
                        if(progress!=null){
                            progress.setVisibility(View.INVISIBLE);
                        }
                    }
                })
                .build()
                .start();
    }

    /**
     * Shows a cached picture or the default user icon at once, then checks the server and replaces
     * the image only if the profile value has changed.
     */
    public static void getProfileImage(@NonNull final Context ctx,@NonNull final String target_mobile,@NonNull final ImageView imageView){
        final String body = "uuid="+Util.Device.getDeviceUUID(ctx).replaceAll("-","_")
                +"&mobile="+Util.Device.getDeviceNumber(ctx).replaceAll("\\+","%2B")
                +"&target_mobile="+target_mobile.replaceAll("\\+","%2B");

        Map<String,String> params = new HashMap<>();
        params.put("uuid",Util.Device.getDeviceUUID(ctx).replaceAll("-","_"));
        params.put("mobile",Util.Device.getDeviceNumber(ctx));
        params.put("target_mobile",target_mobile);

        File f = new File(ctx.getFilesDir().getPath(), "c"+target_mobile+".jpg");
        if (f.exists()){
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // With inSampleSize 4, every fourth pixel is decoded in each direction, so a 500x500
            // cache file becomes 125x125 and uses one sixteenth of the memory.
            bo.inSampleSize = 4;
            Bitmap bm = BitmapFactory.decodeFile(f.getPath(),bo);
            imageView.setImageBitmap(bm);
        }else{
            imageView.setImageResource(R.mipmap.user);
        }
        // Unlike setProfileImage, this uses a Volley listener and error listener, so a failed
        // request shows a toast through Util.Thread.Error.
        new ApiNetworkUtil.Builder(ctx)
                .url("https://api.chatbox.example/sync")
                .param(params)
                .listener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getBoolean("success")){
                                String profile = response.getJSONObject("message").getString("profile");
                                if(!profile.equals(Util.Device.getImageCache(ctx,target_mobile))) {
                                    Util.Device.setImageCache(ctx,target_mobile,profile);
                                    Glide.with(ctx)
                                            .load("https://api.chatbox.example/getprofile?"+body)
                                            .asBitmap()
                                            .signature(new StringSignature(profile))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                    // The downloaded bitmap is shown at full size and
                                                    // also saved at JPEG quality 60 for later calls.
                                                    imageView.setImageBitmap(resource);
                                                    saveBitmapToFileCache(resource, ctx.getFilesDir().getPath(), "c" + target_mobile + ".jpg");
                                                }
                                            });
                                }else{
                                    // For an unchanged profile the file is decoded again, which
                                    // picks up a file written after the first check.
                                    File f = new File(ctx.getFilesDir().getPath(), "c"+target_mobile+".jpg");
                                    if (f.exists()){
                                        BitmapFactory.Options bo = new BitmapFactory.Options();
                                        bo.inSampleSize = 4;
                                        Bitmap bm = BitmapFactory.decodeFile(f.getPath(),bo);
                                        imageView.setImageBitmap(bm);
                                    }else{
                                        imageView.setImageResource(R.mipmap.user);
                                    }
                                }
                            }
                        }catch (JSONException e){

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.Thread.Error.errorToast(ctx,error);
                    }
                })
                .build()
                .start();
    }

    /**
     * Uploads the user's profile picture. Unlike sendImage, the caller supplies uuid and mobile,
     * and only the uuid's dashes are turned into underscores here.
     */
    public static void uploadProfileImage(String uuid, String mobile, File file, retrofit2.Callback<ResponseBody> callback){
        Retrofit retrofit = getRetrofitBaseSetting();
        UploadProfileService service = retrofit.create(UploadProfileService.class);
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), file);

        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        Call<ResponseBody> call = service.upload(uuid.replaceAll("-","_"),
                mobile,
                body);

        call.enqueue(callback);
    }

    /**
     * The longer edge is scaled to PROFILE_IMAGE_MAX: height when it is over the limit and not
     * shorter than the width, else width. Example: 1000x2000 (w x h) gives p = 500/20 = 25, so
     * 250x500. 1500x400 gives p = 500/15 ≈ 33.3, so 500x133, and 2000x1000 gives 500x250.
     */
    public static Bitmap resizeProfileImage(Bitmap bitmap){
        // Floats keep the percentage arithmetic fractional. An image no larger than the limit on
        // either side skips both branches and is scaled to its own size.
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        // A square image takes this branch once its height exceeds the limit, because
        // height>=width holds.
        if(height>PROFILE_IMAGE_MAX && height>=width){
            float percente = height/100;
            float p = PROFILE_IMAGE_MAX/percente;
            height = height*(p/100);
            width = width*(p/100);
        }else if(width>PROFILE_IMAGE_MAX){
            float percente = width/100;
            float p = PROFILE_IMAGE_MAX/percente;
            height = height*(p/100);
            width = width*(p/100);
        }
        // The casts drop fractions instead of rounding, so 199.9 becomes 199.
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    /**
     * Writes the bitmap as JPEG at quality 60 into strFilePath/filename, creating missing
     * directories and overwriting any existing file. Errors are only printed, so the File is
     * returned even when writing failed.
     */
    public static File saveBitmapToFileCache(Bitmap bitmap, String strFilePath, String filename) {
        File fileCacheItem = null;
        File file = new File(strFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        fileCacheItem = new File(strFilePath,filename);
        OutputStream out = null;
        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out!=null) try{out.close();}catch (IOException e){e.printStackTrace();}
        }

        return fileCacheItem;
    }

    ////Rotate camera images according to their orientation
    public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException {
        if (selectedImage.getScheme().equals("content")) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor c = context.getContentResolver().query(selectedImage, projection, null, null, null);
            // An empty cursor leaves the image as it is.
            if (c.moveToFirst()) {
                final int rotation = c.getInt(0);
                c.close();
                return rotateImage(img, rotation);
            }
            c.close();
            return img;
        } else {
            ExifInterface ei = new ExifInterface(selectedImage.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(img, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(img, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(img, 270);
                // Normal, undefined and mirrored EXIF orientations return the bitmap unchanged.
                default:
                    return img;
            }
        }
    }

    /**
     * Returns a new, filtered bitmap; at 90 or 270 degrees width and height swap, so 400x300
     * becomes 300x400.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        return rotatedImg;
    }
    /**
     * Uses the same JPEG quality 60 as the file cache but returns the encoded bytes in memory.
     */
    public static byte[] bitmapToByteArray( Bitmap bitmap ) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.JPEG, 60, stream) ;
        byte[] byteArray = stream.toByteArray() ;
        return byteArray ;
    }

    /**
     * Posts to sendimage relative to the base URL, with uuid, mobile and group as query parameters
     * and the image as a multipart part.
     */
    public interface SendImageService {
        @Multipart
        @POST("sendimage")
        Call<ResponseBody> sendImage(@Query("uuid") String uuid,
                                     @Query("mobile") String mobile,
                                     @Query("group") String group,
                                     @Part MultipartBody.Part file);
    }

    /**
     * Like SendImageService, but posts to putimage and takes no group.
     */
    public interface UploadProfileService {
        @Multipart
        @POST("putimage")
        Call<ResponseBody> upload(@Query("uuid") String uuid,
                                  @Query("mobile") String mobile,
                                  @Part MultipartBody.Part file);
    }
}
