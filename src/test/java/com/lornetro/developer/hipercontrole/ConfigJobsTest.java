/*
 * Drives the settings screens under Robolectric: the settings list and its restore sub-list, the
 * taxa editor and its tutorial, the backup QR screen with its screenshot permission flow, and
 * restoring a backup from a camera scan or a picked image. Each test builds its activity, acts
 * through list clicks, menu items, permission results or returned activity results, then checks
 * the started activity, the last toast or what TaxaDatabaseHelper holds. The restore tests store a
 * known backup and then change the data, so they only pass if the restore brings that export back
 * exactly. decodeQr and pngPicked move QR content between bitmaps, ZXing and the image picker
 * result.
 */
package com.lornetro.developer.hipercontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Native graphics mode makes bitmaps hold real pixels, which decodeQr needs to read the QR code
 * the backup screen draws and the PNG handed to the picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigJobsTest {
    /**
     * The helper and the activities share this application context, so data written here is what
     * the screens read, and what they save is what the assertions load.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TaxaDatabaseHelper db = new TaxaDatabaseHelper(app);

    /** Robolectric's MediaStore shadow returns a blank bitmap; this runs Android's own getBitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class AndroidGetBitmap {
        @ForType(MediaStore.Images.Media.class)
        interface Real {
            @Static @Direct Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }

        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(Real.class).getBitmap(resolver, uri);
        }
    }

    /**
     * Builds a fresh row view for pos and reads android.R.id.text1, so it only works for rows
     * whose layout has that id, such as simple_list_item_1; otherwise findViewById returns null
     * and the call throws.
     */
    private static String title(ListView list, int pos) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Position and id are both pos; Ui.idle lets posted work finish before the caller checks the
     * started activity or the swapped list.
     */
    private static void click(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        Ui.idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls in a test check
     * successive starts in order.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the title first, then hands the dialog to Ui.confirm with null; the title lets a test
     * check which dialog of a chain it went past.
     */
    private static String confirmDialog() {
        String title = Ui.dialog().getTitleView().getText().toString();
        Ui.confirm(null);
        return title;
    }

    private void assertToast(int id) {
        assertEquals(app.getString(id), Ui.toast());
    }

    /** Backs up a closed jornada (fixed values: one QR code on every run), then opens another. */
    private String backupThenChange() {
        // replaceJornadas leaves exactly this one closed jornada, so exportData is the same every
        // run; startJornada(200) then opens another, making the current export differ from the
        // backup until a restore succeeds.
        db.replaceJornadas(new Jornada[]{new Jornada("03/02/2025|", "03/02/2025|", new ArrayList<>(), 100, 150, "08:00:00", "17:30:00")});
        String backup = db.exportData();
        db.startJornada(200);
        return backup;
    }

    /** Taps restore (settings entry 2) unless shown, then entry pos; returns what it started. */
    private ShadowActivity.IntentForResult openRestore(ConfigActivity activity, int pos) {
        // Three entries means the main settings list is showing; with the restore list already
        // showing (two entries) the click on entry 2 is skipped, which lets a test call this twice
        // in a row.
        ListView list = activity.findViewById(R.id.ConfigList);
        if (list.getAdapter().getCount() == 3) click(list, 2);
        click(list, pos);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Pixels are read row by row with stride w into ARGB ints, turned into luminance and
     * thresholded by HybridBinarizer; QRCodeReader throws if no code is found, which fails the
     * test.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
        // PURE_BARCODE: without it ZXing misses a few % of clean codes (content-dependent).
        return new QRCodeReader().decode(binary, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect; picked.png in the cache dir is
     * overwritten on each call, and the file URI goes in the intent's data as a picker result
     * would.
     */
    private Intent pngPicked(Bitmap bitmap) throws Exception {
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /**
     * Entries 0 and 1 start other screens, while entry 2 swaps the list in place to the two
     * restore entries; the first back returns to the main list and only the second leaves for
     * MainActivity.
     */
    @Test
    public void settingsOpensTaxasBackupAndRestoreListAndBackGoesHome() {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ConfigList);
        // Read before any click, since title(list, 2) later has to match the main list again after
        // the first back.
        String[] main = app.getResources().getStringArray(R.array.MainConfiguracoes);
        assertEquals(3, list.getAdapter().getCount());
        click(list, 0);
        assertEquals(ConfigTaxaActivity.class.getName(), startedClass(activity));
        click(list, 1);
        assertEquals(BackupActivity.class.getName(), startedClass(activity));
        click(list, 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(app.getResources().getStringArray(R.array.RestauracaoConfiguracoes)[1], title(list, 1));

        activity.onBackPressed();
        assertEquals(main[2], title(list, 2));
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), startedClass(activity));
    }

    /**
     * The list holds one row before the fab adds a row named Novo at index 1; after a rejected
     * value, a rename of row 1 and deletion of row 0, back leaves exactly one taxa, Cartao, in the
     * store.
     */
    @Test
    public void taxasAddEditDeleteAreSavedOnBack() {
        ConfigTaxaActivity activity = Robolectric.buildActivity(ConfigTaxaActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        activity.findViewById(R.id.fab).performClick();
        Ui.idle();
        assertEquals(2, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.TaxaNome);
        assertEquals(app.getString(R.string.Novo), name.getText().toString());

        // Each getView call builds a new row, and clicking its TaxaValor opens the value dialog
        // for row 1.
        list.getAdapter().getView(1, null, list).findViewById(R.id.TaxaValor).performClick();
        AlertDialog value = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) value.findViewById(R.id.dialogEdt)).setText(".");
        // "." is not a number, so confirm keeps the dialog showing instead of closing it.
        value.findViewById(R.id.dialogConfirmar).performClick();
        assertTrue(value.isShowing());
        name.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialogEdt)).setText("Cartao");
        dialog.findViewById(R.id.dialogConfirmar).performClick();
        // The long-click listener is called directly with a null view for row 0, and the
        // confirmation that follows deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirmDialog();

        activity.onBackPressed();
        assertEquals(ConfigActivity.class.getName(), startedClass(activity));
        assertEquals(1, db.loadTaxas().size());
        assertEquals("Cartao", db.loadTaxas().get(0).nome);
    }

    /**
     * The help menu adds a TapTargetView as the last child of the decor view; a tap on the
     * highlighted fab closes it and opens the two help dialogs one after the other.
     */
    @Test
    public void taxasTutorialHighlightsAddButtonThenShowsTwoHelpDialogs() {
        ConfigTaxaActivity activity = Robolectric.buildActivity(ConfigTaxaActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.help);
        Ui.idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View tap = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(tap instanceof TapTargetView);

        View fab = activity.findViewById(R.id.fab);
        int[] f = new int[2], t = new int[2];
        fab.getLocationOnScreen(f);
        tap.getLocationOnScreen(t);
        // Offsets are relative to the tap view; for a 112-pixel fab at screen (900, 1600) with the
        // tap view at (0, 0), x = 900 + 56 = 956 and y = 1600 + 56 = 1656.
        float x = f[0] - t[0] + fab.getWidth() / 2f, y = f[1] - t[1] + fab.getHeight() / 2f; // the fab's centre
        // A down at time 0 and an up at time 50 on the same point make a single tap on the target.
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle();

        assertEquals(app.getString(R.string.helpEditTaxaTitulo), confirmDialog());
        assertEquals(app.getString(R.string.helpDeletarTaxaTitulo), confirmDialog());
    }

    /**
     * One finished jornada gives the backup content; the QR text is the encoded export with
     * "--isbackup" appended, then the print menu goes through a confirm, a storage permission
     * request, a denial and a grant.
     */
    @Test
    public void backupShowsQrOfAllDataAndPrintAsksPermissionThenSavesScreenshot() throws Exception {
        db.startJornada(100);
        db.endJornada(150);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ImageView image = activity.findViewById(R.id.ivQRCode);
        String content = decodeQr(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(content.endsWith("--isbackup"));
        assertEquals(db.exportData(), ReportUtils.decodeBackup(content.replace("--isbackup", "")));

        shadowOf(activity).clickMenuItem(R.id.mPrint);
        confirmDialog();
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, perms[0]);
        // 4321 is passed as the request code of the permission result; a denial only shows the
        // error toast.
        activity.onRequestPermissionsResult(4321, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.ErroPermissaoNegada);

        // The permission is also granted in the shadow application, so the granted state matches
        // the result delivered next.
        shadowOf(app).grantPermissions(perms);
        activity.onRequestPermissionsResult(4321, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertToast(R.string.PrintTiradaComSucesso);
        // Exactly one JPEG in DCIM shows the grant produced a single non-empty screenshot.
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
    }

    @Test
    public void restoreByCameraRestoresScannedBackupAndRejectsOtherText() {
        String backup = backupThenChange();
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = openRestore(activity, 0);
        // The camera scan is started for result with request code 0xC0DE, and the result is
        // delivered back to that intent.
        assertEquals(0xC0DE, scan.requestCode);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", ReportUtils.encodeBackup(backup)));
        // encodeBackup of the stored export is what a scan of the backup QR returns, so a working
        // restore makes exportData equal the backup again.
        assertEquals(backup, db.exportData());
        assertToast(R.string.RestauradoComSucesso);

        // The list already shows the restore entries, so openRestore clicks entry 0 directly;
        // plain text that is not a backup must leave the invalid-QR toast.
        shadowOf(activity).receiveResult(openRestore(activity, 0).intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "not a backup"));
        assertToast(R.string.ErroQRcodeInvalido);
    }

    @Test
    @Config(shadows = AndroidGetBitmap.class)
    public void restoreFromImageDecodesPickedQrAndRejectsImageWithoutQr() throws Exception {
        String backup = backupThenChange();
        // A 400 by 400 QR of the encoded backup, the same content the backup screen shows, to be
        // returned from the picker as a PNG file.
        Bitmap qr = new BarcodeEncoder().createBitmap(new QRCodeWriter().encode(
                ReportUtils.encodeBackup(backup), BarcodeFormat.QR_CODE, 400, 400));
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ShadowActivity.IntentForResult picker = openRestore(activity, 1);
        assertEquals(1234, picker.requestCode);
        // The picker intent wraps, under EXTRA_INTENT, an intent whose data is the external images
        // URI; the outer intent is what the result goes to, with request code 1234.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, pngPicked(qr));
        assertEquals(backup, db.exportData());
        assertToast(R.string.RestauradoComSucesso);

        // A fresh bitmap with no code drawn in it; decoding finds nothing and the invalid-QR toast
        // must show.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(openRestore(activity, 1).intent, Activity.RESULT_OK, pngPicked(blank));
        assertToast(R.string.ErroQRcodeInvalido);
    }
}
