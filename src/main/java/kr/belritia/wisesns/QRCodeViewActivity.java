/*
 * Shows a QR code for the "qrcode" extra in a dimmed dialog window. The bitmap is built in a
 * background AsyncTask while a progress dialog that can't be cancelled blocks input. onPostExecute
 * then sets the image, if any, and dismisses the dialog.
 */
package kr.belritia.wisesns;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import kr.belritia.wisesns.util.Util;

public class QRCodeViewActivity extends DialogActivity {

    private ImageView mQrCodeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requests the no-title feature, which Android only allows before setContentView.
        setWindowBlur();
        setContentView(R.layout.activity_qrcode_viewer);
        mQrCodeImageView = (ImageView) findViewById(R.id.qrcode_imageview);
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap bitmap = null;
                // Without extras no bitmap is made, and the image view keeps what the layout gave
                // it.
                Bundle b = getIntent().getExtras();
                if (b != null) {
                    String address = b.getString("qrcode");
                    bitmap = getQRCodeBmp(address);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                if (bitmap != null) {
                    mQrCodeImageView.setImageBitmap(bitmap);
                }
                dialog.dismiss();
            }
        }.execute();
    }

    private Bitmap getQRCodeBmp(String address) {

        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        // The square's side is 70% of the display width, e.g. a display 1080 pixels wide gives 756
        // by 756.
        int width = (int) (p.x * 0.7);

        return Util.Image.getQRCode(address, width, width, 1);
    }

    private void setWindowBlur() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sets the window's attributes from a new LayoutParams that dims whatever lies behind by
        // 0.7.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
    }
}
