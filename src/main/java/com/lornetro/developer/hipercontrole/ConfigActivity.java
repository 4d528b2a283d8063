/*
 * A settings screen built on one ListView whose ConfigListAdapter and click listener are swapped
 * together between two lists. In the main list, position 0 opens ConfigTaxaActivity, 1 opens
 * BackupActivity and 2 switches to a sub-list. The sub-list offers a camera scan or an image pick.
 * Both of those paths end in restoreFromQr, which accepts content only if it contains
 * "--isbackup", strips that marker, decodes the rest with ReportUtils.decodeBackup and restores
 * it. Back and the toolbar both go through handleBack, which steps from the sub-list to the main
 * list and from the main list to MainActivity.
 */
package com.lornetro.developer.hipercontrole;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lornetro.developer.hipercontrole.adapter.ConfigListAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;

import java.io.IOException;

public class ConfigActivity extends AppCompatActivity {
    private ListView configList;
    private Resources resources;
    private AdView adView;
    /**
     * Both listeners are built once in onCreate and swapped in together with the adapter, so
     * clicks are handled by the listener for the list on screen.
     */
    private AdapterView.OnItemClickListener taxaClickListener, mainClickListener;
    private ConfigListAdapter adapter;
    private AdRequest adRequest;
    /**
     * Identifies the picker result in onActivityResult. It must differ from
     * IntentIntegrator.REQUEST_CODE or the two branches would collide.
     */
    private final int imagePickRequestCode = 1234;

    /**
     * Decodifica o QR Code da imagem no Bitmap recebido.
     * @param toDecodeMap Bitmap com o QR Code.
     * @return Conteúdo do QR Code ou null, se houver alguma exceção.
     */
    private String decodeQrFromBitmap(Bitmap toDecodeMap)
    {
        String result = null;
        try {
            final int width = toDecodeMap.getWidth(),
                    height = toDecodeMap.getHeight();
            // One ARGB int per pixel. getPixels with stride width fills the array row by row from
            // the top-left corner.
            final int[] pixels = new int[width * height];
            toDecodeMap.getPixels(pixels, 0, width, 0, 0, width, height);
            final RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            // HybridBinarizer turns luminance into black and white before QRCodeReader looks for
            // the code.
            final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            final Reader reader = new QRCodeReader();
            // If no code is found, or the checksum or format is bad, result stays null, and
            // restoreFromQr then reports an invalid QR code.
            result = reader.decode(bitmap).getText();
        } catch (NotFoundException nfe) {
            nfe.printStackTrace();
        } catch (ChecksumException ce) {
            ce.printStackTrace();
        } catch (FormatException fe) {
            fe.printStackTrace();
        }
        return result;
    }

    /**
     * Restaura um backup baseado no conteúdo do QR Code.
     * @param content Conteúdo do QR Code.
     */
    private void restoreFromQr(String content)
    {
        Toast toast;
        // null content or content without the marker restores nothing and shows the error. The
        // replace removes every occurrence of the marker, wherever it appears.
        if (content != null && content.contains("--isbackup")) {
            ReportUtils.restoreBackup(ReportUtils.decodeBackup(content.replace("--isbackup", "")), this);
            toast = a.a.a.b.a(ConfigActivity.this, resources.getString(R.string.RestauradoComSucesso), Toast.LENGTH_LONG);
        } else {
            toast = a.a.a.b.b(ConfigActivity.this, resources.getString(R.string.ErroQRcodeInvalido), Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * Inicia a captura do QR Code através da câmera.
     */
    private void startQrScanner()
    {
        final IntentIntegrator integrator = new IntentIntegrator(this);
        // Scanning accepts QR codes only, with no beep, no saved barcode image, and camera id 0.
        integrator.setDesiredBarcodeFormats(new String[]{"QR_CODE"});
        integrator.setPrompt(getResources().getString(R.string.helpQRReader));
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setCameraId(0);
        integrator.initiateScan();
    }

    /**
     * Inicia o picker de imagem para poder restaurar através de uma imagem.
     */
    private void pickImage()
    {
        // The picked image comes back to onActivityResult under imagePickRequestCode.
        startActivityForResult(Intent.createChooser(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Selecione uma imagem"), imagePickRequestCode);
    }

    /**
     * Volta da lista de opções de restauração para a lista principal de configurações
     * ou, se já estiver nela, para a activity principal.
     */
    private void handleBack()
    {
        // main tells the two lists apart: the main list is built with true and the restore
        // sub-list with false.
        if (adapter.main) {
            startActivity(new Intent(ConfigActivity.this, MainActivity.class));
            finishAffinity();
        } else {
            adapter = new ConfigListAdapter(ConfigActivity.this, true, 0);
            adapter.notifyDataSetChanged();
            configList.setAdapter(adapter);
            configList.setOnItemClickListener(mainClickListener);
        }
    }

    /**
     * Trata dos retornos da imagem selecionada e do ZXing.
     * @param requestCode Código de retorno.
     * @param resultCode Código da resposta.
     * @param intent Intent com os dados de retorno, caso exista.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result is parsed for every request code but used only in the REQUEST_CODE branch.
        IntentResult resultado = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        String contents;
        if (requestCode == imagePickRequestCode) {
            // A cancelled pick arrives with no intent or no data and is ignored without a message.
            if (intent != null && intent.getData() != null) {
                Uri imagemSelecionada = intent.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imagemSelecionada);
                    contents = decodeQrFromBitmap(bitmap);
                    restoreFromQr(contents);
                } catch (IOException e) {
                    e.printStackTrace();
                    a.a.a.b.b(ConfigActivity.this, resources.getString(R.string.ErroQRcodeInvalido), Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A null resultado means parseActivityResult did not recognise this as a scan result,
            // so it is passed to super. A null contents, as after a cancelled scan, is ignored.
            if (resultado != null) {
                contents = resultado.getContents();
                if (contents != null) {
                    restoreFromQr(contents);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back follows the same two-step path as the toolbar.
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.Config);

        resources = getResources();
        adView = (AdView) findViewById(R.id.adView);
        configList = (ListView) findViewById(R.id.ConfigList);
        // The screen always opens on the main list.
        adapter = new ConfigListAdapter(this, true, 0);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        configList.setAdapter(adapter);

        taxaClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the two restore options are handled; any other position does nothing.
                switch (position) {
                    case 0:
                        startQrScanner();
                        break;
                    case 1:
                        pickImage();
                        break;
                }
            }
        };
        mainClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                switch (position) {
                    case 0:
                        intent = new Intent(ConfigActivity.this, ConfigTaxaActivity.class);
                        break;
                    case 1:
                        intent = new Intent(ConfigActivity.this, BackupActivity.class);
                        break;
                    case 2:
                        // The field must be replaced, not just the view's adapter, because
                        // handleBack checks adapter.main on the current adapter.
                        adapter = new ConfigListAdapter(ConfigActivity.this, false, 1);
                        configList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // The listener is swapped in the same step so the next click on the
                        // sub-list reaches taxaClickListener.
                        configList.setOnItemClickListener(taxaClickListener);
                        break;
                }
                // Position 2 and unknown positions leave intent null, so no activity is started.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        };

        configList.setOnItemClickListener(mainClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        handleBack();
        return true;
    }
}
