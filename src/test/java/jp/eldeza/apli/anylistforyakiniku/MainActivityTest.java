/*
 * Drives MainActivity under Robolectric against real files. Each test writes CSV files into the
 * AnyList folder of the app's external files dir, launches the activity, taps views it finds by
 * walking the view tree, and then checks both the shown rows and the file's lines. All helpers
 * share the activity field that launch() sets. click() and answer() idle the main looper after
 * each tap, so that work the tap posted is done before any assertion. Row 0 of the ListView is a
 * header on every list screen, so items start at row 1.
 */
package jp.eldeza.apli.anylistforyakiniku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Items A (content aaa), B (checked, content bbb) and C (no content). */
    private static final String T = "0,A,aaa,\n1,B,bbb,\n0,C,\n";

    /**
     * Null until launch() runs, so every helper that reads the screen needs launch() first.
     */
    private MainActivity activity;

    /** Writes AnyList/name.csv, as if a former launch had left it. */
    private static void write(String name, String text) throws Exception {
        // A fresh sandbox has no AnyList folder, and Files.write would throw NoSuchFileException
        // without this step.
        csv(name).getParentFile().mkdirs();
        Files.write(csv(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void launch() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // anything those steps posted to the looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static File csv(String name) {
        // The tests assume the activity reads and writes its lists in this same folder, so files
        // written here appear in its file list.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "AnyList/" + name + ".csv");
    }

    private static List<String> lines(String name) throws Exception {
        return Files.readAllLines(csv(name).toPath(), StandardCharsets.UTF_8);
    }

    private static void idle() {
        // Under Robolectric's paused looper, posted tasks wait until this call. Without it, list
        // refreshes and dialogs would not yet exist when a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private View screen() {
        // The root view the activity set as its content; for list screens this is the ListView
        // itself.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A depth-first walk that adds a view before its children, so the list follows layout order.
     * Tests rely on this order when they use fixed indexes such as texts.get(1) or fields.get(0).
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private <T extends View> List<T> all(Class<T> type) {
        return all(screen(), type, new ArrayList<T>());
    }

    private Button button(String text) {
        for (Button button : all(Button.class)) {
            if (button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
                return button;
            }
        }
        // Fails the test when the expected screen is not showing, rather than returning null.
        throw new AssertionError("no button " + text);
    }

    private View row(int position) {
        // getChildAt counts only laid-out children. It matches the list position only while no row
        // has scrolled off, which holds for the rows near the top used here.
        return all(ListView.class).get(0).getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int rows() {
        // Counts the header row too, so a list of three items gives 4.
        return all(ListView.class).get(0).getChildCount();
    }

    /** Taps the file list's row of name.csv, whatever the extension's case. */
    private void open(String name) {
        // Starts at 1 to skip the header row.
        for (int i = 1; i < rows(); i++) {
            // File rows show two leading spaces before the name. Both sides are lowercased, so for
            // U.CSV the row text becomes "  u.csv", which equals "  " + "u" + ".csv".
            if (text(i, R.id.tvFileName).toLowerCase().equals("  " + name.toLowerCase() + ".csv")) {
                // Clicks the name TextView rather than the row, so the tap goes to whatever
                // listener that view holds.
                click(row(i).findViewById(R.id.tvFileName));
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    /** Opens the item list of t.csv, which holds T. */
    private void openList() throws Exception {
        write("t", T);
        launch();
        open("t");
    }

    /** Opens the editing list of t.csv. */
    private void openEditingList() throws Exception {
        openList();
        // The 編集 button switches to the editing list, whose rows use tvKoumoku where the viewing
        // list uses TextView01.
        click(button("編集"));
    }

    private void answer(int which) {
        // Takes whatever dialog opened last. The title check makes sure it is the delete
        // confirmation before a button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("削除確認", shadowOf(dialog).getTitle().toString());
        // which is DialogInterface.BUTTON_POSITIVE to confirm or BUTTON_NEGATIVE to cancel.
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void firstLaunchWritesDefaultListAndShowsFileList() throws Exception {
        launch();
        List<String> lines = lines("焼肉用牛部位名早見リスト");
        // The default list has 63 items, each written with check 0 and empty content.
        assertEquals(63, lines.size());
        assertEquals("0,イチボ：尻に近いもも肉,,", lines.get(0));
        assertEquals("0,赤センマイ：第４胃,,", lines.get(62));
        // One header row plus the default list's row.
        assertEquals(2, rows());
        assertEquals("《CSVファイル一覧》", text(0, R.id.tvFileName));
        assertEquals("新規", text(0, R.id.btnFileMake));
        assertEquals("  焼肉用牛部位名早見リスト.csv", text(1, R.id.tvFileName));
    }

    @Test
    public void tappingFileShowsItsItems() throws Exception {
        openList();
        // The header shows the file name without extension, then the mode on a second line.
        assertEquals("t\n[閲覧]", text(0, R.id.TextView01));
        // The header plus A, B and C; only B is ticked, matching the check column of T.
        assertEquals(4, rows());
        assertEquals("A", text(1, R.id.TextView01));
        assertFalse(((CheckBox) row(1).findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) row(2).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void fileWithUpperCaseExtensionOpens() throws Exception {
        write("t", T);
        // Both files must exist before launch(), because the file list is built from what is in
        // the folder at that point.
        Files.write(new File(csv("t").getParentFile(), "U.CSV").toPath(), T.getBytes(StandardCharsets.UTF_8));
        launch();
        open("U");
        assertEquals("U\n[閲覧]", text(0, R.id.TextView01));
        assertEquals(4, rows());
    }

    @Test
    public void malformedFileShowsToastAndFileListStays() throws Exception {
        // Four fields on one line instead of three.
        write("columns", "0,A,aaa,x,\n");
        // A check value that is not a number.
        write("check", "x,A,\n");
        launch();
        for (String name : Arrays.asList("columns", "check")) {
            // Clears the previous round's toast, so it cannot satisfy this round's assertion.
            ShadowToast.reset();
            open(name);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ファイル読み込みに失敗しました。"));
            assertEquals("《CSVファイル一覧》", text(0, R.id.tvFileName));
        }
    }

    @Test
    public void tickingItemWritesCheckAtOnce() throws Exception {
        launch();
        open("焼肉用牛部位名早見リスト");
        // Row 2 is the second item, so its line is index 1. The check is written to the file at
        // once, without any save, and a second tap turns it back to 0.
        click(row(2).findViewById(R.id.checkbox));
        assertEquals("1,ウルテ：気管軟骨,,", lines("焼肉用牛部位名早見リスト").get(1));
        click(row(2).findViewById(R.id.checkbox));
        assertEquals("0,ウルテ：気管軟骨,,", lines("焼肉用牛部位名早見リスト").get(1));
    }

    @Test
    public void tappingItemWithContentShowsDetail() throws Exception {
        openList();
        // C has no content, so tapping it leaves the viewing list in place.
        click(row(3).findViewById(R.id.TextView01));
        assertEquals("t\n[閲覧]", text(0, R.id.TextView01));

        click(row(1).findViewById(R.id.TextView01));
        // On the detail screen, in tree order, TextView 1 holds the name and TextView 4 holds the
        // content.
        List<TextView> texts = all(TextView.class);
        assertEquals("A", texts.get(1).getText().toString());
        // Unticked item A shows black; ticked item B below shows red.
        assertEquals(Color.BLACK, texts.get(1).getCurrentTextColor());
        assertEquals("aaa", texts.get(4).getText().toString());
        click(button("戻　る"));

        click(row(2).findViewById(R.id.TextView01));
        assertEquals(Color.RED, all(TextView.class).get(1).getCurrentTextColor());
        click(button("戻　る"));
        assertEquals("t\n[閲覧]", text(0, R.id.TextView01));
    }

    @Test
    public void backAndEditButtonsMoveBetweenLists() throws Exception {
        openEditingList();
        assertEquals("t\n[編集]", text(0, R.id.tvKoumoku));
        click(button("戻る"));
        assertEquals("t\n[閲覧]", text(0, R.id.TextView01));
        click(button("戻る"));
        assertEquals("《CSVファイル一覧》", text(0, R.id.tvFileName));
    }

    @Test
    public void addAppendsItemToListAndFile() throws Exception {
        openEditingList();
        click(button("追加"));
        List<EditText> fields = all(EditText.class);
        // The add form starts with empty fields.
        assertEquals("", fields.get(0).getText().toString());
        fields.get(0).setText("D");
        fields.get(1).setText("ddd");
        click(button("保　存"));
        // The new item is appended with check 0. Rewriting the file also fills in C's missing
        // field.
        assertEquals(Arrays.asList("0,A,aaa,", "1,B,bbb,", "0,C,,", "0,D,ddd,"), lines("t"));
        // Editing rows show the name after two spaces, and the new item takes row 4.
        assertEquals("  D", text(4, R.id.tvKoumoku));
    }

    @Test
    public void saveRefusesEmptyNameAndComma() throws Exception {
        openEditingList();
        click(button("追加"));
        List<EditText> fields = all(EditText.class);
        fields.get(0).setText("D");
        // 消去 clears the fields. The save that follows must be refused with the empty-name toast.
        click(button("消去"));
        assertEquals("", fields.get(0).getText().toString());
        click(button("保　存"));
        assertEquals("項目名が入力されていません", ShadowToast.getTextOfLatestToast());

        fields.get(0).setText("D");
        // A comma in the content makes the save fail with the write toast. C's line, still 0,C,,
        // proves the file was not rewritten.
        fields.get(1).setText("d,d");
        click(button("保　存"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ファイル書き込みに失敗しました。"));
        assertEquals(Arrays.asList("0,A,aaa,", "1,B,bbb,", "0,C,"), lines("t"));
    }

    @Test
    public void editChangesItemInPlace() throws Exception {
        openEditingList();
        click(row(2).findViewById(R.id.tvKoumoku));
        List<EditText> fields = all(EditText.class);
        assertEquals("B", fields.get(0).getText().toString());
        assertEquals("bbb", fields.get(1).getText().toString());
        // The expected line shows the name without its newline and the content still bbb. The
        // check stays 1 and the row count stays 4, so the item was replaced in place, not added.
        fields.get(0).setText("B2\n");
        fields.get(1).setText("bb\nb");
        click(button("保　存"));
        assertEquals(Arrays.asList("0,A,aaa,", "1,B2,bbb,", "0,C,,"), lines("t"));
        assertEquals("  B2", text(2, R.id.tvKoumoku));
        assertEquals(4, rows());
    }

    @Test
    public void arrowsSwapNeighboursButNotPastTheEnds() throws Exception {
        openEditingList();
        // B in row 2 swaps with A above it. A then sits in row 2 and swaps down with C.
        click(row(2).findViewById(R.id.btnUp));
        assertEquals(Arrays.asList("1,B,bbb,", "0,A,aaa,", "0,C,,"), lines("t"));
        click(row(2).findViewById(R.id.btnDwn));
        assertEquals(Arrays.asList("1,B,bbb,", "0,C,,", "0,A,aaa,"), lines("t"));
        // Up on the first row and down on the last row change nothing.
        click(row(1).findViewById(R.id.btnUp));
        click(row(3).findViewById(R.id.btnDwn));
        assertEquals(Arrays.asList("1,B,bbb,", "0,C,,", "0,A,aaa,"), lines("t"));
        assertEquals("  A", text(3, R.id.tvKoumoku));
    }

    @Test
    public void deleteItemAsksFirst() throws Exception {
        openEditingList();
        // Row 1 is A. Cancelling keeps all three lines; confirming removes A, so B moves up to row
        // 1.
        click(row(1).findViewById(R.id.btnDel));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, lines("t").size());
        click(row(1).findViewById(R.id.btnDel));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1,B,bbb,", "0,C,,"), lines("t"));
        assertEquals("  B", text(1, R.id.tvKoumoku));
    }

    @Test
    public void newFileCreatesEmptyListAndOpensItsEditor() throws Exception {
        launch();
        click(button("新規"));
        // Going back from the new-file form creates nothing and returns to the file list.
        click(button("戻　る"));
        assertEquals("《CSVファイル一覧》", text(0, R.id.tvFileName));

        click(button("新規"));
        all(EditText.class).get(0).setText("n");
        click(button("生　成"));
        assertTrue(csv("n").exists());
        assertEquals(0, csv("n").length());
        assertEquals("n\n[編集]", text(0, R.id.tvKoumoku));
        assertEquals(1, rows());
        click(button("戻る"));
        click(button("戻る"));
        // Row 1 is still the default list written at launch, so the new file appears at row 2.
        assertEquals("  n.csv", text(2, R.id.tvFileName));
    }

    @Test
    public void newFileRefusesNameOfExistingList() throws Exception {
        write("t", T);
        launch();
        click(button("新規"));
        all(EditText.class).get(0).setText("t");
        // The name t is taken, so the file must stay as written and the list must still show
        // header, default list and t.
        click(button("生　成"));
        assertEquals("同じ名前のファイルが既にあります。", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("0,A,aaa,", "1,B,bbb,", "0,C,"), lines("t"));
        click(button("戻　る"));
        assertEquals(3, rows());
    }

    @Test
    public void deleteFileAsksFirst() throws Exception {
        launch();
        // Row 1 is the default list. After the deletion is confirmed, only the header row is left.
        click(row(1).findViewById(R.id.btnFileDel));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(csv("焼肉用牛部位名早見リスト").exists());
        click(row(1).findViewById(R.id.btnFileDel));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(csv("焼肉用牛部位名早見リスト").exists());
        assertEquals(1, rows());
    }

    @Test
    public void optionsMenuShowsWebPages() {
        launch();
        // A fake menu is filled by calling the activity's callback directly, because no action bar
        // is created in the test.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("プライバシーポリシー", menu.getItem(0).getTitle().toString());
        assertEquals("Sample Apps Home Page", menu.getItem(1).getTitle().toString());

        activity.onOptionsItemSelected(menu.getItem(0));
        // Each item loads its page into the webview view, which is looked up again after each
        // selection.
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/android_appli/ex/privacy_policy.html", shadowOf(page).getLastLoadedUrl());

        activity.onOptionsItemSelected(menu.getItem(1));
        page = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/home/", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void storagePermissionAnswerDecidesWhetherAppRuns() {
        launch();
        // The activity asks for write storage with request code 1000 at launch.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The result callback is called directly. A grant keeps the file list; a denial finishes
        // the activity.
        activity.onRequestPermissionsResult(1000, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        assertEquals("《CSVファイル一覧》", text(0, R.id.tvFileName));
        activity.onRequestPermissionsResult(1000, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
