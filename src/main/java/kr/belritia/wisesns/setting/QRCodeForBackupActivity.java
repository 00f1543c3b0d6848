/*
 * Shows a QR code for wallet backup and lets the user send it as an image. The backup text joins
 * the device UUID and device number. It is turned into a bitmap once, in onCreate, and that one
 * bitmap feeds both the on-screen image view and the share action. Tapping the upload image saves
 * the bitmap to the shared image store and opens a send intent with it attached. The back label
 * and finish use sliding transitions that mirror the ones played on entry.
 */
package kr.belritia.wisesns.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import kr.belritia.wisesns.R;
import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.util.Util;

public class QRCodeForBackupActivity extends CheckPassCodeActivity {
    private TextView mTitle;
    private ImageView mQRCode;
    private TextView mLeftPointTextview;

    private ImageView mUploadImageView;

    /**
     * Saves the bitmap into the device's shared image store through
     * MediaStore.Images.Media.insertImage, then parses the returned content path into a Uri that
     * another app can open as an attachment.
     */
    private Uri getImageUri(Bitmap bmp) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "Title", null);
        return Uri.parse(path);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcodeforbackupactivity);
        overridePendingTransition(R.anim.anim_in_to_left, R.anim.anim_out_to_left);

        String uuid = Util.Device.getDeviceUUID(QRCodeForBackupActivity.this);
        String number = Util.Device.getDeviceNumber(QRCodeForBackupActivity.this);
        // For example, uuid "abc" and number "0101234" give "backup:uuid=abc&mobile=0101234",
        // which is exactly the text the QR code encodes.
        final String data = "backup:uuid=" + uuid + "&mobile=" + number;
        final Bitmap img = getQRCode(data);


        mTitle = (TextView) findViewById(R.id.wallet_backup_title_textview);
        mLeftPointTextview = (TextView) findViewById(R.id.qrcodeforbackup_left_point_textview);
        mLeftPointTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mUploadImageView = (ImageView) findViewById(R.id.upload_imageview);
        mUploadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Thread sendMailThread;
                // Each tap starts a new thread, and getImageUri writes to the media store before
                // the send intent is launched.
                sendMailThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        Intent it = new Intent(android.content.Intent.ACTION_SEND);
                        it.setType("plain/text");
                        it.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.qrcodeforbackup_mail_subject));
                        it.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.qrcodeforbackup_mail_body));
                        // The stream extra carries the media-store Uri, not the raw bitmap, so the
                        // receiving app reads the image through the content resolver.
                        it.putExtra(android.content.Intent.EXTRA_STREAM,getImageUri(img));
                        startActivity(it);
                    }
                };
                sendMailThread.start();
            }
        });

        mQRCode = (ImageView) findViewById(R.id.qrcode_for_backup_imageview);
        mQRCode.setImageBitmap(img);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the right-sliding exit pair replaces the default close
        // animation; the back label reaches this through finish() as well.
        overridePendingTransition(R.anim.anim_in_to_right, R.anim.anim_out_to_right);
    }

    private Bitmap getQRCode(String data) {
        // Always a fixed 400 by 400 bitmap built from the given text.
        return Util.Image.getQRCode(data, 400, 400, 1);
    }
}
