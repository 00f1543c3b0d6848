/*
 * Profile settings screen: it shows the device number, name and message, plus a profile picture
 * that can be replaced from any image picker. onCreate loads the picture from the app's private
 * "user_profile.jpg" if present, otherwise from ImageUtil by device number. The text fields are
 * re-read in onResume. A picked image runs in order through onActivityResult (decode, resize,
 * rotate, to bytes), SaveAsFileTask (write the file on a worker thread) and an upload callback.
 * The image view is refreshed from that saved file once the server answers.
 */
package kr.belritia.wisesns.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.belritia.wisesns.R;
import kr.belritia.wisesns.image.ImageUtil;
import kr.belritia.wisesns.setting.editprofile.EditTextActivity;
import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.util.Util;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class SettingProfileActivity extends CheckPassCodeActivity implements View.OnClickListener {
    /**
     * Request code sent with the picker intent and checked in onActivityResult to recognise its
     * result.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private ImageView userImage;
    private ImageView userImageCam;
    private TextView profileMobile;
    private TextView profileName;
    private TextView profileMessage;
    private Button editNameBtn;
    private Button editMessageBtn;
    private TextView leftPointTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_profile);
        overridePendingTransition(R.anim.anim_in_to_left, R.anim.anim_out_to_left);
        userImage = (ImageView) findViewById(R.id.edit_profile_userimage);
        userImageCam = (ImageView) findViewById(R.id.edit_profile_userimagecam);
        profileMobile = (TextView) findViewById(R.id.edit_profile_mobile);
        profileName = (TextView) findViewById(R.id.edit_profile_name);
        profileMessage = (TextView) findViewById(R.id.edit_profile_message);
        editNameBtn = (Button) findViewById(R.id.edit_profile_namebtn);
        editMessageBtn = (Button) findViewById(R.id.edit_profile_messagebtn);


        leftPointTextView = (TextView) findViewById(R.id.setting_profile_left_point_textview);
        leftPointTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingProfileActivity.this.finish();
            }
        });
        editMessageBtn.setOnClickListener(this);
        editNameBtn.setOnClickListener(this);
        userImageCam.setOnClickListener(this);

        // Same file name that SaveAsFileTask writes. A local copy takes precedence over fetching
        // the picture by device number.
        File destination = new File(SettingProfileActivity.this.getFilesDir().getPath(),"user_profile.jpg");
        if(destination.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(destination.getPath());
            userImage.setImageBitmap(bitmap);
        }else{
            ImageUtil.getProfileImage(this, Util.Device.getDeviceNumber(this), userImage);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume rather than onCreate, so the values are re-read every time the screen
        // comes back to the front, including after returning from EditTextActivity.
        profileMobile.setText(Util.Device.getDeviceNumber(this));
        profileName.setText(Util.Device.getDeviceName(this));
        profileMessage.setText(Util.Device.getDeviceMessage(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_profile_messagebtn:
                Intent myIntent = new Intent(SettingProfileActivity.this, EditTextActivity.class);
                myIntent.putExtra("hint", getString(R.string.edittext_enter_your_message));
                myIntent.putExtra("btntext", getString(R.string.edittext_register));
                // All extras are passed as strings; "type" tells EditTextActivity which profile
                // field the entry is for.
                myIntent.putExtra("type", "profile_message");
                myIntent.putExtra("title", getString(R.string.edittext_top_title));
                startActivity(myIntent);
                break;
            case R.id.edit_profile_userimagecam:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // we will handle the returned data in onActivityResult
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns RESULT_CANCELED or no data and is ignored, leaving the current
        // picture in place.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri selectedImage = data.getData();
            Bitmap bitmap = null;
            try {
                // Steps run in order: decode at full size, shrink, fix the orientation using the
                // source Uri, then compress to bytes. An IOException at any step shows the error
                // toast and skips the save.
                bitmap = MediaStore.Images.Media.getBitmap(SettingProfileActivity.this.getContentResolver(), selectedImage);
                bitmap = ImageUtil.resizeProfileImage(bitmap);
                bitmap = ImageUtil.rotateImageIfRequired(bitmap, this, selectedImage);
                // The byte array reaches doInBackground as params[0].
                new SaveAsFileTask().execute(ImageUtil.bitmapToByteArray(bitmap));

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(SettingProfileActivity.this, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_in_to_right, R.anim.anim_out_to_right);
    }

    /**
     * doInBackground writes the file on a worker thread. onPostExecute runs on the UI thread,
     * which is why it can show the dialog and toasts.
     */
    class SaveAsFileTask extends AsyncTask<byte[], Void, File> {

        @Override
        protected File doInBackground(byte[]... params) {
            File destination;

            try {
                // Overwrites any earlier picture, so the app keeps only one profile file.
                destination = new File(SettingProfileActivity.this.getFilesDir(), "user_profile.jpg");
                OutputStream os = new FileOutputStream(destination);
                // The finally block closes the stream even when the write fails. An IOException
                // from opening, writing or closing returns null.
                try { os.write(params[0]); }
                finally { os.close(); }
            } catch (IOException e) {
                return null;
            }

            return destination;
        }

        @Override
        protected void onPostExecute(@Nullable final File result) {
            // A null result means the file was not saved, so nothing is uploaded.
            if (result == null) {
                Toast.makeText(SettingProfileActivity.this, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                return;
            }
            final ProgressDialog dialog = new ProgressDialog(SettingProfileActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.uploading));
            dialog.show();
            String uuid = Util.Device.getDeviceUUID(SettingProfileActivity.this);
            String mobile = Util.Device.getDeviceNumber(SettingProfileActivity.this);
            // Retrofit calls onResponse for any HTTP reply, error statuses included, so the
            // picture is redrawn from the saved file whenever the server answers. onFailure covers
            // cases with no reply at all.
            ImageUtil.uploadProfileImage(uuid, mobile, result, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Bitmap bitmap = BitmapFactory.decodeFile(result.getPath());
                    userImage.setImageBitmap(bitmap);

                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The saved file stays on disk after a failed upload, so onCreate will still
                    // show it locally on the next visit.
                    dialog.dismiss();
                    Toast.makeText(SettingProfileActivity.this, Util.Thread.Error.error(SettingProfileActivity.this, Util.Thread.Error.NETWORK_ERROR), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
