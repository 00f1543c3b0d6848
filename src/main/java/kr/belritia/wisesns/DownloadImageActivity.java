/*
 * Full-screen viewer for one server image whose name arrives in the launching intent's "image"
 * extra, with an option to save that image to the phone. onCreate builds a query from the device
 * UUID, phone number and image name, loads it with Glide, and once the bitmap arrives attaches
 * pinch-zoom whose taps slide the top bar out or back in. The download button asks for storage
 * write permission when needed; either the permission callback or the button itself then calls
 * downloadImage, which fetches the same URL again and writes a JPEG under DCIM.
 */
package kr.belritia.wisesns;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import kr.belritia.wisesns.image.ImageUtil;
import kr.belritia.wisesns.util.Util;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DownloadImageActivity extends AppCompatActivity {

    private enum ActionbarState {
        HIDE, SHOW
    }

    /**
     * Starts as SHOW; each photo tap flips it and then invalidateActionbar plays the slide that
     * matches the new value.
     */
    private ActionbarState ACTIONBAR_STATE = ActionbarState.SHOW;
    /**
     * Length in milliseconds of both the hide and show slides.
     */
    private final int ANIM_DURATION = 500;
    /**
     * Tag for the storage permission request, so onRequestPermissionsResult reacts only to its own
     * request.
     */
    private int REQUEST_CODE = 5000;

    @BindView(R.id.testestest) ImageView mImageView;
    @BindView(R.id.actionbar) RelativeLayout mActionbar;
    @BindView(R.id.exit_btn) ImageView mExitBtn;
    PhotoViewAttacher mAttacher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        ButterKnife.bind(this);
        mExitBtn.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        String _image = getIntent().getExtras().getString("image");

        String url = "https://api.app.example/getimage";
        // A "+" in a query string is read as a space, so the phone number's plus is sent as %2B;
        // for example "+12" becomes "%2B12". Dashes in the UUID become underscores.
        String body = "uuid="+ Util.Device.getDeviceUUID(this).replaceAll("-", "_") +"&mobile="+ Util.Device.getDeviceNumber(this).replaceAll("\\+", "%2B")+"&image="+_image;

        // Shows the bundled placeholder at once, so the view is not empty while the network load
        // runs.
        mImageView.setImageResource(R.mipmap.item_image);
        // Memory cache is skipped but the disk cache keeps both source and result, and a 0.3
        // thumbnail request is made alongside the full load.
        Glide.with(this).load(url+"?"+body)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.item_image)
                .thumbnail(0.3f)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mImageView.setImageBitmap(resource);

                        // Zoom is attached only after the bitmap is set, so taps before the load
                        // finishes do nothing.
                        mAttacher = new PhotoViewAttacher(mImageView);
                        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                            @Override
                            public void onPhotoTap(View view, float x, float y) {
                                // A tap hides a shown bar and shows a hidden one.
                                if(ACTIONBAR_STATE == ActionbarState.SHOW) {
                                    ACTIONBAR_STATE = ActionbarState.HIDE;
                                    invalidateActionbar();
                                } else if(ACTIONBAR_STATE == ActionbarState.HIDE) {
                                    ACTIONBAR_STATE = ActionbarState.SHOW;
                                    invalidateActionbar();
                                }

                            }

                            public void onOutsidePhotoTap() {

                            }
                        });
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_CODE) {
            // An empty result array, as when the request is cancelled, counts the same as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadImage();

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancellable, so the user must pick Settings or Close; Close also finishes
                // the activity.
                builder.setMessage(getString(R.string.permission_deny_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Opens this app's system details page, built from a "package:"
                                // Uri of our own package name.
                                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.fromParts("package", getPackageName(), null)));
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
        }
    }

    @OnClick(R.id.exit_btn)
    public void onClickExitBtn(View v) {
        finish();
    }

    @OnClick(R.id.download)
    public void onClickDownload(View v) {
        if(ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The answer comes back later in onRequestPermissionsResult with REQUEST_CODE.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        } else {
            downloadImage();
        }
    }

    private void invalidateActionbar() {
        switch (ACTIONBAR_STATE) {

            case HIDE:
                hideActionBar();
                break;
            case SHOW:
                openActionBar();
                break;
        }
    }

    private void openActionBar() {
        // Slides from one full bar height above its place (-1.0 of its own height) down to its
        // normal place.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // Keeps the bar at the end position; without this it would jump back once the slide ends.
        anim.setFillAfter(true);
        anim.setDuration(ANIM_DURATION);
        mActionbar.startAnimation(anim);
    }

    private void hideActionBar() {
        // Reverse of openActionBar: moves the bar up by its own height until it is out of view.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        anim.setFillAfter(true);
        anim.setDuration(ANIM_DURATION);
        mActionbar.startAnimation(anim);
    }

    /**
     * Called only once write permission is known to be granted, from either the button or the
     * permission callback.
     */
    private void downloadImage() {
        String _image = getIntent().getExtras().getString("image");

        String url = "https://api.app.example/getimage";
        // Builds the same query as onCreate, so the saved file is the image that was shown.
        String body = "uuid=" + Util.Device.getDeviceUUID(this).replaceAll("-", "_") + "&mobile=" + Util.Device.getDeviceNumber(this).replaceAll("\\+", "%2B") + "&image=" + _image;

        /** ProgressDialog 설정 */
        final ProgressDialog customProgressDialog = new ProgressDialog(this, 0);
        customProgressDialog.setMessage(getString(R.string.downloading));
        // Shown before the request starts and dismissed in both the success and failure callbacks.
        customProgressDialog.show();


        java.sql.Date now = new java.sql.Date(Calendar.getInstance().getTime().getTime());
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int m = Calendar.getInstance().get(Calendar.MINUTE);
        int s = Calendar.getInstance().get(Calendar.SECOND);
        // Date text followed by the time as six digits; for example 09:05:07 adds "090507", so
        // saves in different seconds get different names.
        final String dateZ = now.toString() + String.format(Locale.US, "%02d%02d%02d", h, m, s);

        // No disk or memory caching, so every download fetches the image from the network again.
        Glide.with(this).load(url + "?" + body)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The dialog closes even when the bitmap is null, but the success toast
                        // appears only if a bitmap was saved.
                        customProgressDialog.dismiss();
                        if(resource != null) {
                            // Written as wiseSns_<image>_<timestamp>.jpg in a wiseSns folder
                            // inside the public DCIM directory.
                            ImageUtil.saveBitmapToFileCache(resource, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "wiseSns", "wiseSns_" + _image + "_" +  dateZ + ".jpg");
                            Toast.makeText(DownloadImageActivity.this, getString(R.string.complete_downloading), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        customProgressDialog.dismiss();
                        Toast.makeText(DownloadImageActivity.this, getString(R.string.fail_downloading), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
