/*
 * Shows all stored data as a QR code. onCreate passes recordStore.exportData() through
 * ReportUtils.encodeBackup and uses ZXing to draw the result into an ImageView sized to the
 * screen's shorter side; it also loads a banner ad. The print menu item saves a JPEG screenshot of
 * the window to the public DCIM folder. If write permission is missing, a dialog asks the user
 * first, and onRequestPermissionsResult retries the export once permission is granted. Any other
 * menu item goes to ConfigActivity.
 */
package com.lornetro.developer.hipercontrole;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackupActivity extends AppCompatActivity {
    private ImageView qrCodeView;
    private TaxaDatabaseHelper recordStore;
    private Resources resources;
    private AdView adView;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; both places must use
     * the same value for the retry to happen.
     */
    private final int permissionRequestCode = 4321;

    /**
     * Salva um print da tela na pasta DCIM, pedindo a permissão de escrita se necessário.
     */
    private void exportScreenshot()
    {
        // Without permission no file is written. The system request is only made if the user
        // confirms the dialog; cancelling does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new MaterialDialog.Builder(this).title(R.string.TituloDialogRequisitarPermissao).content(R.string.DescricaoDialogRequisitarPermissao).positiveColorRes(android.R.color.holo_blue_dark).negativeColorRes(android.R.color.black)
                    .positiveText(R.string.CONFIRMAR).negativeText(R.string.CANCELAR).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ActivityCompat.requestPermissions(BackupActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            try {
                final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                final String view_name = getResources().getStringArray(R.array.MainConfiguracoes)[1];
                // The name joins the second MainConfiguracoes string and the current date, with
                // "/" replaced by "_" so the date adds no path separators. Two screenshots on the
                // same day map to the same path, and the later one overwrites the earlier.
                final String path = String.format("%s/%s_%s.jpg", dir.getPath(), view_name, ReportUtils.currentDate().replace("/", "_"));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final View v = this.getWindow().getDecorView().getRootView();
                // The drawing cache is switched on only long enough to copy it into a Bitmap, then
                // switched off again.
                v.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
                v.setDrawingCacheEnabled(false);
                File imageFile = new File(path);
                // try-with-resources closes the stream even if compress or flush throws. Quality
                // 100 is the highest JPEG setting.
                try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                }

                // Reached only after the file has been written and closed.
                a.a.a.b.a(this, resources.getString(R.string.PrintTiradaComSucesso)).show();
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(String.format("%s - %s", getResources().getStringArray(R.array.MainConfiguracoes)[1], ReportUtils.currentDate()));

        // exportScreenshot and onRequestPermissionsResult read this field, so they depend on
        // onCreate having run.
        resources = getResources();
        adView = (AdView) findViewById(R.id.adView);
        qrCodeView = (ImageView) findViewById(R.id.ivQRCode);
        recordStore = new TaxaDatabaseHelper(this);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        assert manager != null;
        final Display display = manager.getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        final int width = point.x;
        final int height = point.y;
        final int smallerDimension = width < height ? width : height;

        // Gera o QR Code com o backup dos dados, do tamanho da menor dimensão da tela
        final String content = ReportUtils.encodeBackup(recordStore.exportData());
        // Slightly smaller than the shorter screen side. Example: a 1080 side and 100 characters
        // give 1080 * 99 / 100 = 1069 in integer arithmetic.
        final int size = smallerDimension * (content.length() - 1) / content.length();
        final QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            // An encoding failure is only logged and leaves the ImageView empty.
            final BitMatrix encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, size, size);
            final BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            final Bitmap bitmap = barcodeEncoder.createBitmap(encode);
            qrCodeView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        getMenuInflater().inflate(R.menu.backup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only mPrint stays on this screen. Any other id, home included, opens ConfigActivity and
        // clears the task.
        switch (item.getItemId()) {
            case R.id.mPrint:
                exportScreenshot();
                break;
            default:
                startActivity(new Intent(this, ConfigActivity.class));
                finishAffinity();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // An empty grantResults array, as after an interrupted request, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportScreenshot();
                } else {
                    a.a.a.b.b(this, resources.getString(R.string.ErroPermissaoNegada), Toast.LENGTH_LONG).show();
                }
        }
    }
}
