/*
 * A dialog that sends an image into the current talk room from the gallery or the camera, or moves
 * to the coin screen through the presenter. An image button records the presenter's group and
 * starts a picker for a result. onActivityResult then decodes the bitmap, shrinks it and, for
 * gallery images, rotates it, writes it to a cache JPEG and uploads it through ImageUtil.
 * setPresenter must run before any button is clicked, and the group survives recreation through
 * the saved state.
 */
package kr.belritia.wisesns.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.io.File;
import java.io.IOException;

import kr.belritia.wisesns.R;
import kr.belritia.wisesns.image.ImageUtil;
import kr.belritia.wisesns.util.Util;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class TalkBottomMenuFragment extends DialogFragment implements TalkContract.MenuView {

    /**
     * Request codes that let onActivityResult tell the gallery result from the camera result.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final int CAPTURE_IMAGE_REQUEST = 2;

    private TalkContract.Present mPresent;
    private Unbinder mUnbinder;

    /**
     * Taken from the presenter when a picker starts and kept in the saved state, because a
     * fragment restored while the picker was open has no presenter.
     */
    private String mGroup;

    /**
     * Bound in onCreateView and released in onDestroyView through mUnbinder.
     */
    @BindView(R.id.fragment_send_image) TalkBottomMenuItemView mImageBtn;
    @BindView(R.id.fragment_send_coin) TalkBottomMenuItemView mCoinBtn;

    public TalkBottomMenuFragment() {

    }

    /**
     * No arguments are stored, so the presenter must be supplied separately with setPresenter, and
     * a recreated instance has none until it is set again.
     */
    public static TalkBottomMenuFragment newInstance() {
        TalkBottomMenuFragment fragment = new TalkBottomMenuFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The "group" key must match the one written in onSaveInstanceState.
            mGroup = savedInstanceState.getString("group");
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_talk_bottom_menu, container, false);
        mUnbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding drops the view references, so the fields do not hold on to the destroyed
        // layout.
        mUnbinder.unbind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("group", mGroup);
    }

    @Override
    public void setPresenter(TalkContract.Present present) {
        mPresent = present;
    }

    @OnClick(R.id.fragment_send_coin)
    void onClickSendCoin() {
        // The presenter is told first, then the dialog removes itself.
        mPresent.replaceFragment();
        dismiss();
    }

    @OnClick(R.id.fragment_send_image)
    void onClickSendImage() {
        // The group is read when the button is clicked, so a later change in the presenter does
        // not affect an image already being picked.
        mGroup = mPresent.getGroup();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The dialog stays open until the result arrives, because a removed fragment gets no result.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @OnClick(R.id.fragment_send_camera)
    void onClickSendCamera() {
        mGroup = mPresent.getGroup();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No output location is given, which is why the result handler reads the picture from the
        // extras.
        startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes return early and do not dismiss the dialog.
        if (requestCode != PICK_IMAGE_REQUEST && requestCode != CAPTURE_IMAGE_REQUEST) {
            return;
        }
        // A cancelled picker or an empty result skips the upload but still reaches dismiss.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The upload outlives this dialog, so it only holds the application context.
            Context ctx = getContext().getApplicationContext();
            Bitmap bitmap = null;
            if (requestCode == PICK_IMAGE_REQUEST && data.getData() != null) {
                Uri selectedImage = data.getData();
                try {
                    // An IOException leaves bitmap null, so nothing is resized, rotated or sent.
                    bitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    // The bitmap is resized before rotation, so the rotation works on the smaller
                    // bitmap.
                    bitmap = resizeImage(bitmap);
                    // The orientation is optional: a provider without it leaves the image as is.
                    try {
                        // Rotation failures are caught here, and the already resized bitmap is
                        // sent unrotated.
                        bitmap = ImageUtil.rotateImageIfRequired(bitmap, ctx, selectedImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == CAPTURE_IMAGE_REQUEST && data.getExtras() != null) {
                // Without an output file the camera returns its picture in the "data" extra.
                Object extra = data.getExtras().get("data");
                // The instanceof check also rejects a missing "data" extra, because null is never
                // an instance.
                if (extra instanceof Bitmap) {
                    bitmap = resizeImage((Bitmap) extra);
                }
            }
            if (bitmap != null) {
                sendImage(ctx, bitmap);
            }
        }
        // The dialog is dismissed for both request codes, whether the upload started or not.
        dismiss();
    }

    /**
     * Scales down so that the longer edge is at most Util.IMAGE_MAX_SIZE, keeping the aspect ratio.
     */
    private Bitmap resizeImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: for a 4000x3000 bitmap the longer edge is 4000, the scale is
        // IMAGE_MAX_SIZE/4000, the width becomes IMAGE_MAX_SIZE and the height becomes three
        // quarters of it, rounded. A bitmap whose longer edge already fits is returned as the same
        // object.
        int max = Math.max(width, height);
        if (max <= Util.IMAGE_MAX_SIZE) {
            return bitmap;
        }
        // The cast to float comes before the division; integer division would give 0 for any
        // oversized image.
        float scale = (float) Util.IMAGE_MAX_SIZE / max;
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }

    /**
     * Uploads the image to the room; on success the open talk screen is told to fetch new messages.
     */
    private void sendImage(final Context ctx, Bitmap bitmap) {
        // The millisecond timestamp gives each send its own file name in the app's cache
        // directory.
        final File file = ImageUtil.saveBitmapToFileCache(bitmap, ctx.getCacheDir().getPath(), "send_" + System.currentTimeMillis() + ".jpg");
        // mGroup is the value captured at click time or restored from the saved state.
        ImageUtil.sendImage(ctx, file, mGroup, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The cache file is deleted on every outcome, success, HTTP error or network
                // failure, so uploads leave no files behind.
                file.delete();
                if (response.isSuccessful()) {
                    // Only a successful HTTP status sends the broadcast. An error status is
                    // dropped without any notice to the user.
                    ctx.sendBroadcast(new Intent(Util.QuickPreference.TALK_BROADCASTRECEIVER));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                file.delete();
                t.printStackTrace();
            }
        });
    }
}
