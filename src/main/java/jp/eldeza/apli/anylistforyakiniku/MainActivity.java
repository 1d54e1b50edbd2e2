/*
 * Keeps checklists as small CSV files under the app's external files folder and lets the user
 * browse them, check entries off, edit, reorder and delete entries, and create or delete whole
 * files. On first start onCreate writes a built-in list into the AnyList folder when that file is
 * missing, then scans the folder tree for CSV files and shows the file list. Picking a file loads
 * it into Koumokus through readDataFile and opens the view screen, whose header leads to the
 * editing screen and from there to the single-entry form; every change is written back at once by
 * writeDataFile to the file that getPath returns. Koumokus and allCsvFiles each keep a null at
 * index 0, which the adapters draw as a header row, so data starts at index 1 and adapter
 * positions equal list indexes. Screens are swapped by building a new view tree and passing it to
 * setContentView.
 */
package jp.eldeza.apli.anylistforyakiniku;

import static android.text.InputType.TYPE_CLASS_TEXT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MainActivity extends Activity {
	
	/**
	 * Name shown in the header rows of the view and edit screens, and the base name getPath uses
	 * to build <files dir>/AnyList/<FileName>.csv whenever selFile is null.
	 */
	private String FileName = null;
	/** The file opened from the file list, which saves go back to; null for a new or default list. */
	private File selFile = null;
    /**
     * Entries of the open list. Whenever a list is loaded or created, index 0 holds a null
     * placeholder that the adapters draw as the header row, so real entries run from 1 to size()-1
     * and writeDataFile starts at 1. It is set to null when a read fails.
     */
    private ArrayList<Koumoku> Koumokus = null;
    /**
     * Every CSV file found under the app's external files folder, after a null at index 0 for the
     * file list's header row. Positions in this list are the positions the file list adapter gives
     * to its listeners and to readDataFile.
     */
    private ArrayList<File> allCsvFiles = null;

    /**
     * Name field of the new-file form, read by its create button.
     */
    private EditText etFileName = null;
    /**
     * Name field of the single-entry form. It is rebuilt on each call to dspNaiyouHensyu, and the
     * form's save and clear buttons reach it through this field.
     */
    private EditText etKoumokuMei = null;
    /**
     * The activity itself, used as the Toast context inside anonymous listeners, where this would
     * be the listener.
     */
    private Activity acty = this;
    /**
     * Content field of the single-entry form, rebuilt with the form like etKoumokuMei.
     */
    private EditText etKoumokuNaiyou = null;
    /**
     * Entry that the open single-entry form edits; the save button copies the fields into it.
     */
    private Koumoku wkKoumoku = null;
    /**
     * True when the form was opened for a new entry, so save appends wkKoumoku to Koumokus; false
     * when it edits an entry that is already in the list.
     */
    private boolean newDataFlg = false;

    /**
     * Writer chain shared by writeDataFile and the create button of dspNewFile; it is held in
     * fields so the catch blocks can close whatever was opened before the failure.
     */
    private FileOutputStream fos = null;
    private OutputStreamWriter osw = null;
    private PrintWriter pw = null;

    /**
     * Reader chain for readDataFile, held in fields for the same reason.
     */
    private FileInputStream fis = null;
    private InputStreamReader isr = null;
    private BufferedReader br = null;
    
    /**
     * Carries the position chosen for deletion from dspDialogDelData or dspDialogDelFile to its OK
     * listener, which copies it into its own field when the listener is built.
     */
    private int delPos = 0;
    
    /**
     * Row text views of the view screen, added as rows are drawn, after a null at index 0.
     */
    private ArrayList<TextView> allTVs = null;

    /**
     * Recorded in onCreate before the default file is written, and again after, so it is false
     * only when that first write failed. writeDataFile uses it to pick its failure message.
     */
    private boolean isExists = false;
    /**
     * Root layout of the current view or edit screen, replaced on each redraw.
     */
    private LinearLayout listLayout = null;

    /**
     * Ends the activity unless the answer is for request code 1000, the code onCreate asks with,
     * and the first requested permission was granted.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//get/check permission
		if(requestCode!=1000
		|| grantResults[0]!=PackageManager.PERMISSION_GRANTED) {
			finish();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The permission request below does not block; onCreate goes on and may write the default
        // file before the answer reaches onRequestPermissionsResult.
        super.onCreate(savedInstanceState);

        // The answer comes back to onRequestPermissionsResult.
        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);

        //フルスクリーン対応
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setTheme(android.R.style.Theme_Holo);


        // Name of the built-in list. The existence check below builds the same path that getPath
        // builds for this name, so the default file is written only when it is missing, such as on
        // first start.
        FileName = "焼肉用牛部位名早見リスト";
        isExists =  new File(getExternalFilesDir(null).getPath()
                + "/AnyList/"
                + FileName
                +".csv").exists();

        //初回起動時だけ、予めデフォルトデータを作っておく
        if(! isExists){
            //既存ファイルが無いということになるのでデータ作成

            Koumokus = new ArrayList<Koumoku>();
            // Header placeholder at index 0, skipped by writeDataFile.
            Koumokus.add(null);
            
    		// Each of the 63 built-in entries starts unchecked with empty content, so each is
    		// written as a line like 0,<name>,, which readDataFile later splits into two fields.
    		Koumoku km1 = new Koumoku();
    		km1.setCheck(0);
    		km1.setKoumokuMei("イチボ：尻に近いもも肉");
    		km1.setKoumokuNaiyou("");
    		Koumokus.add(km1);

    		Koumoku km2 = new Koumoku();
    		km2.setCheck(0);
    		km2.setKoumokuMei("ウルテ：気管軟骨");
    		km2.setKoumokuNaiyou("");
    		Koumokus.add(km2);

    		Koumoku km3 = new Koumoku();
    		km3.setCheck(0);
    		km3.setKoumokuMei("カシラ：頭部の肉");
    		km3.setKoumokuNaiyou("");
    		Koumokus.add(km3);

    		Koumoku km4 = new Koumoku();
    		km4.setCheck(0);
    		km4.setKoumokuMei("カルビ：肋骨周辺の肉");
    		km4.setKoumokuNaiyou("");
    		Koumokus.add(km4);

    		Koumoku km5 = new Koumoku();
    		km5.setCheck(0);
    		km5.setKoumokuMei("ギアラ：第４胃");
    		km5.setKoumokuNaiyou("");
    		Koumokus.add(km5);

    		Koumoku km6 = new Koumoku();
    		km6.setCheck(0);
    		km6.setKoumokuMei("クラシタ：背中の首側の筋肉");
    		km6.setKoumokuNaiyou("");
    		Koumokus.add(km6);

    		Koumoku km7 = new Koumoku();
    		km7.setCheck(0);
    		km7.setKoumokuMei("クリ：肩下");
    		km7.setKoumokuNaiyou("");
    		Koumokus.add(km7);

    		Koumoku km8 = new Koumoku();
    		km8.setCheck(0);
    		km8.setKoumokuMei("コテツ：小腸");
    		km8.setKoumokuNaiyou("");
    		Koumokus.add(km8);

    		Koumoku km9 = new Koumoku();
    		km9.setCheck(0);
    		km9.setKoumokuMei("コブクロ：子宮");
    		km9.setKoumokuNaiyou("");
    		Koumokus.add(km9);

    		Koumoku km10 = new Koumoku();
    		km10.setCheck(0);
    		km10.setKoumokuMei("コプチャン：小腸");
    		km10.setKoumokuNaiyou("");
    		Koumokus.add(km10);

    		Koumoku km11 = new Koumoku();
    		km11.setCheck(0);
    		km11.setKoumokuMei("コリコリ：大動脈");
    		km11.setKoumokuNaiyou("");
    		Koumokus.add(km11);

    		Koumoku km12 = new Koumoku();
    		km12.setCheck(0);
    		km12.setKoumokuMei("サガリ：横隔膜");
    		km12.setKoumokuNaiyou("");
    		Koumokus.add(km12);

    		Koumoku km13 = new Koumoku();
    		km13.setCheck(0);
    		km13.setKoumokuMei("ザブトン：肩");
    		km13.setKoumokuNaiyou("");
    		Koumokus.add(km13);

    		Koumoku km14 = new Koumoku();
    		km14.setCheck(0);
    		km14.setKoumokuMei("サーロイン：胸椎の後方部分の肉");
    		km14.setKoumokuNaiyou("");
    		Koumokus.add(km14);

    		Koumoku km15 = new Koumoku();
    		km15.setCheck(0);
    		km15.setKoumokuMei("サンカク：肋骨付近の肉");
    		km15.setKoumokuNaiyou("");
    		Koumokus.add(km15);

    		Koumoku km16 = new Koumoku();
    		km16.setCheck(0);
    		km16.setKoumokuMei("シビレ：胸腺と膵臓");
    		km16.setKoumokuNaiyou("");
    		Koumokus.add(km16);

    		Koumoku km17 = new Koumoku();
    		km17.setCheck(0);
    		km17.setKoumokuMei("シマチョウ：大腸");
    		km17.setKoumokuNaiyou("");
    		Koumokus.add(km17);

    		Koumoku km18 = new Koumoku();
    		km18.setCheck(0);
    		km18.setKoumokuMei("シャトーブリアン：脊椎内側の肉");
    		km18.setKoumokuNaiyou("");
    		Koumokus.add(km18);

    		Koumoku km19 = new Koumoku();
    		km19.setCheck(0);
    		km19.setKoumokuMei("スジ：アキレス腱");
    		km19.setKoumokuNaiyou("");
    		Koumokus.add(km19);

    		Koumoku km20 = new Koumoku();
    		km20.setCheck(0);
    		km20.setKoumokuMei("スネ：ふくらはぎ");
    		km20.setKoumokuNaiyou("");
    		Koumokus.add(km20);

    		Koumoku km21 = new Koumoku();
    		km21.setCheck(0);
    		km21.setKoumokuMei("センマイ：第３胃");
    		km21.setKoumokuNaiyou("");
    		Koumokus.add(km21);

    		Koumoku km22 = new Koumoku();
    		km22.setCheck(0);
    		km22.setKoumokuMei("ソッチャン：小腸");
    		km22.setKoumokuNaiyou("");
    		Koumokus.add(km22);

    		Koumoku km23 = new Koumoku();
    		km23.setCheck(0);
    		km23.setKoumokuMei("タケ：大動脈");
    		km23.setKoumokuNaiyou("");
    		Koumokus.add(km23);

    		Koumoku km24 = new Koumoku();
    		km24.setCheck(0);
    		km24.setKoumokuMei("タケノコ：大動脈");
    		km24.setKoumokuNaiyou("");
    		Koumokus.add(km24);

    		Koumoku km25 = new Koumoku();
    		km25.setCheck(0);
    		km25.setKoumokuMei("タチギモ：脾臓");
    		km25.setKoumokuNaiyou("");
    		Koumokus.add(km25);

    		Koumoku km26 = new Koumoku();
    		km26.setCheck(0);
    		km26.setKoumokuMei("タン：舌");
    		km26.setKoumokuNaiyou("");
    		Koumokus.add(km26);

    		Koumoku km27 = new Koumoku();
    		km27.setCheck(0);
    		km27.setKoumokuMei("ダイテツ：大腸");
    		km27.setKoumokuNaiyou("");
    		Koumokus.add(km27);

    		Koumoku km28 = new Koumoku();
    		km28.setCheck(0);
    		km28.setKoumokuMei("チチカブ：乳房");
    		km28.setKoumokuNaiyou("");
    		Koumokus.add(km28);

    		Koumoku km29 = new Koumoku();
    		km29.setCheck(0);
    		km29.setKoumokuMei("チレ：脾臓");
    		km29.setKoumokuNaiyou("");
    		Koumokus.add(km29);

    		Koumoku km30 = new Koumoku();
    		km30.setCheck(0);
    		km30.setKoumokuMei("ツラミ：頬肉");
    		km30.setKoumokuNaiyou("");
    		Koumokus.add(km30);

    		Koumoku km31 = new Koumoku();
    		km31.setCheck(0);
    		km31.setKoumokuMei("テッチャン：大腸");
    		km31.setKoumokuNaiyou("");
    		Koumokus.add(km31);

    		Koumoku km32 = new Koumoku();
    		km32.setCheck(0);
    		km32.setKoumokuMei("テッポウ：直腸");
    		km32.setKoumokuNaiyou("");
    		Koumokus.add(km32);

    		Koumoku km33 = new Koumoku();
    		km33.setCheck(0);
    		km33.setKoumokuMei("テール：尻尾");
    		km33.setKoumokuNaiyou("");
    		Koumokus.add(km33);

    		Koumoku km34 = new Koumoku();
    		km34.setCheck(0);
    		km34.setKoumokuMei("トウガラシ：上腕");
    		km34.setKoumokuNaiyou("");
    		Koumokus.add(km34);

    		Koumoku km35 = new Koumoku();
    		km35.setCheck(0);
    		km35.setKoumokuMei("ネクタイ：食道");
    		km35.setKoumokuNaiyou("");
    		Koumokus.add(km35);

    		Koumoku km36 = new Koumoku();
    		km36.setCheck(0);
    		km36.setKoumokuMei("ノドスジ：食道");
    		km36.setKoumokuNaiyou("");
    		Koumokus.add(km36);

    		Koumoku km37 = new Koumoku();
    		km37.setCheck(0);
    		km37.setKoumokuMei("ハチノス：第２胃");
    		km37.setKoumokuNaiyou("");
    		Koumokus.add(km37);

    		Koumoku km38 = new Koumoku();
    		km38.setCheck(0);
    		km38.setKoumokuMei("ハツ：心臓");
    		km38.setKoumokuNaiyou("");
    		Koumokus.add(km38);

    		Koumoku km39 = new Koumoku();
    		km39.setCheck(0);
    		km39.setKoumokuMei("ハツモト：大動脈");
    		km39.setKoumokuNaiyou("");
    		Koumokus.add(km39);

    		Koumoku km40 = new Koumoku();
    		km40.setCheck(0);
    		km40.setKoumokuMei("ハラミ：横隔膜");
    		km40.setKoumokuNaiyou("");
    		Koumokus.add(km40);

    		Koumoku km41 = new Koumoku();
    		km41.setCheck(0);
    		km41.setKoumokuMei("バサ：肺");
    		km41.setKoumokuNaiyou("");
    		Koumokus.add(km41);

    		Koumoku km42 = new Koumoku();
    		km42.setCheck(0);
    		km42.setKoumokuMei("ハネシタ：肩");
    		km42.setKoumokuNaiyou("");
    		Koumokus.add(km42);

    		Koumoku km43 = new Koumoku();
    		km43.setCheck(0);
    		km43.setKoumokuMei("バラ：肋骨周辺の肉");
    		km43.setKoumokuNaiyou("");
    		Koumokus.add(km43);

    		Koumoku km44 = new Koumoku();
    		km44.setCheck(0);
    		km44.setKoumokuMei("ヒウチ：内もも付近の肉");
    		km44.setKoumokuNaiyou("");
    		Koumokus.add(km44);

    		Koumoku km45 = new Koumoku();
    		km45.setCheck(0);
    		km45.setKoumokuMei("ヒモ：小腸");
    		km45.setKoumokuNaiyou("");
    		Koumokus.add(km45);

    		Koumoku km46 = new Koumoku();
    		km46.setCheck(0);
    		km46.setKoumokuMei("ヒレ：脊椎内側の肉");
    		km46.setKoumokuNaiyou("");
    		Koumokus.add(km46);

    		Koumoku km47 = new Koumoku();
    		km47.setCheck(0);
    		km47.setKoumokuMei("フエ：大動脈");
    		km47.setKoumokuNaiyou("");
    		Koumokus.add(km47);

    		Koumoku km48 = new Koumoku();
    		km48.setCheck(0);
    		km48.setKoumokuMei("フエガラミ：気管軟骨");
    		km48.setKoumokuNaiyou("");
    		Koumokus.add(km48);

    		Koumoku km49 = new Koumoku();
    		km49.setCheck(0);
    		km49.setKoumokuMei("ブリスケ：胸");
    		km49.setKoumokuNaiyou("");
    		Koumokus.add(km49);

    		Koumoku km50 = new Koumoku();
    		km50.setCheck(0);
    		km50.setKoumokuMei("フワ：肺");
    		km50.setKoumokuNaiyou("");
    		Koumokus.add(km50);

    		Koumoku km51 = new Koumoku();
    		km51.setCheck(0);
    		km51.setKoumokuMei("プップギ：肺");
    		km51.setKoumokuNaiyou("");
    		Koumokus.add(km51);

    		Koumoku km52 = new Koumoku();
    		km52.setCheck(0);
    		km52.setKoumokuMei("ホソ：小腸");
    		km52.setKoumokuNaiyou("");
    		Koumokus.add(km52);

    		Koumoku km53 = new Koumoku();
    		km53.setCheck(0);
    		km53.setKoumokuMei("マメ：腎臓");
    		km53.setKoumokuNaiyou("");
    		Koumokus.add(km53);

    		Koumoku km54 = new Koumoku();
    		km54.setCheck(0);
    		km54.setKoumokuMei("ミスジ：肩甲骨下付近の肉");
    		km54.setKoumokuNaiyou("");
    		Koumokus.add(km54);

    		Koumoku km55 = new Koumoku();
    		km55.setCheck(0);
    		km55.setKoumokuMei("ミノ：第１胃");
    		km55.setKoumokuNaiyou("");
    		Koumokus.add(km55);

    		Koumoku km56 = new Koumoku();
    		km56.setCheck(0);
    		km56.setKoumokuMei("メガネ：骨盤付近の肉");
    		km56.setKoumokuNaiyou("");
    		Koumokus.add(km56);

    		Koumoku km57 = new Koumoku();
    		km57.setCheck(0);
    		km57.setKoumokuMei("ランプ：腰に近いもも肉");
    		km57.setKoumokuNaiyou("");
    		Koumokus.add(km57);

    		Koumoku km58 = new Koumoku();
    		km58.setCheck(0);
    		km58.setKoumokuMei("リブロース：肋骨背側付近の肉");
    		km58.setKoumokuNaiyou("");
    		Koumokus.add(km58);

    		Koumoku km59 = new Koumoku();
    		km59.setCheck(0);
    		km59.setKoumokuMei("レバー：肝臓");
    		km59.setKoumokuNaiyou("");
    		Koumokus.add(km59);

    		Koumoku km60 = new Koumoku();
    		km60.setCheck(0);
    		km60.setKoumokuMei("ロース：背中の肉");
    		km60.setKoumokuNaiyou("");
    		Koumokus.add(km60);

    		Koumoku km61 = new Koumoku();
    		km61.setCheck(0);
    		km61.setKoumokuMei("ヤン：第２胃と第３胃の連結部");
    		km61.setKoumokuNaiyou("");
    		Koumokus.add(km61);

    		Koumoku km62 = new Koumoku();
    		km62.setCheck(0);
    		km62.setKoumokuMei("白センマイ：第３胃");
    		km62.setKoumokuNaiyou("");
    		Koumokus.add(km62);

    		Koumoku km63 = new Koumoku();
    		km63.setCheck(0);
    		km63.setKoumokuMei("赤センマイ：第４胃");
    		km63.setKoumokuNaiyou("");
    		Koumokus.add(km63);

        	// Written through getPath, which creates the AnyList folder when it is missing; the
        	// check afterwards leaves isExists false only if this write left no file behind.
        	this.writeDataFile();
        	isExists = getPath().exists();
            
            // The default entries are not kept in memory: Koumokus is left empty, without its null
            // header, until a file is opened from the list or created, and opening reads the
            // entries back from the file just written.
            Koumokus.clear();

        }

        //対象となるファイル一覧を作成
        allCsvFiles = new ArrayList<File>();
        // Header placeholder for the file list's first row.
        allCsvFiles.add(null);
        File path =  getExternalFilesDir(null);
        // The scan starts at the external files folder itself, not at AnyList, so CSV files in any
        // of its subfolders are listed too.
        searchAllCsvFiles(path);

        dspFileIchiran();// ファイル一覧 表示
    }
    
    /**
     * Returns the file opened from the file list, wherever it lies. Else returns the file for the
     * current FileName, creating the AnyList folder first if needed.
     * Example: FileName "memo" gives <files dir>/AnyList/memo.csv. mkdir creates only that one
     * level.
     */
    private File getPath(){
    	if(selFile != null){
    		return selFile;
    	}
    	
    	String strPath = getExternalFilesDir(null).getPath()
                + "/AnyList";
        File dirObj = new File(strPath);
        if(!dirObj.exists()){
        	dirObj.mkdir();
        }
        strPath =  getExternalFilesDir(null).getPath()
                + "/AnyList/"
                + FileName
                +".csv";
	    File fileObj = new File(strPath);
    	
    	return fileObj;
    }

    /**
     * Draws the editing screen from the current Koumokus: row 0, the null, becomes the header with
     * add and back buttons, and each later row gets up, down and delete buttons. It is called
     * again after every move, delete or save, so the rows and the positions their listeners hold
     * match the new order.
     */
    private void dspKoumokuHensyu(){
    	
    	listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setGravity(Gravity.TOP);
		
        KoumokuHensyuArrayAdapter adapter = new KoumokuHensyuArrayAdapter(this, R.layout.listview2);
        // Copies every element, the null at 0 included, so adapter positions equal Koumokus
        // indexes, which the row listeners rely on when they index Koumokus.
        for(int i = 0; i < Koumokus.size(); i++){
        	adapter.add(Koumokus.get(i));
        }

        ListView lv = new ListView(this);
		lv.setAdapter(adapter);

		listLayout.addView(lv);

        setContentView(listLayout);
    }

    /**
     * Draws the read-only view screen of Koumokus, where rows can only be checked or opened.
     * allTVs is started afresh here because the adapter fills it again as rows are drawn.
     */
    private void dspKoumokuIchiran(){
    	
    	listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setGravity(Gravity.TOP);
		
        allTVs = new ArrayList<TextView>(); 
        allTVs.add(null); 
        
        KoumokuIchiranArrayAdapter adapter = new KoumokuIchiranArrayAdapter(this, R.layout.listview);
        // Same one-to-one mapping of adapter positions to Koumokus indexes as on the editing
        // screen.
        for(int i = 0; i < Koumokus.size(); i++){
        	adapter.add(Koumokus.get(i));
        }

        ListView lv = new ListView(this);
		lv.setAdapter(adapter);

		listLayout.addView(lv);

        setContentView(listLayout);
    }

    /**
     * Walks the tree depth first and appends each plain file whose lower-cased name ends in csv to
     * allCsvFiles, in the order listFiles returns them. The test has no dot, so a name like
     * datacsv matches as well as data.CSV. A folder whose listing comes back null is skipped.
     */
    private void searchAllCsvFiles(File dir) {

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null) {
            	return;
            }
            for (File file : files) {
                searchAllCsvFiles(file);
            }
        } else {
            final String fName = dir.getName().toLowerCase();
            if (fName.endsWith("csv")) {
                allCsvFiles.add(dir);
            }
        }
    }

    /**
     * Builds the single-entry form. A null argument means a new entry: a fresh Koumoku is made and
     * newDataFlg is set so save appends it. Otherwise the form edits the given object in place, so
     * its changes reach Koumokus without a lookup by position.
     */
    private void dspNaiyouHensyu(Koumoku hensyuKoumoku){

        if(hensyuKoumoku == null){
            hensyuKoumoku = new Koumoku();
            newDataFlg = true;
        } else {
            newDataFlg = false;
        }
        wkKoumoku = hensyuKoumoku;

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);

        final Button retBtn = new Button(this);
        retBtn.setText("戻　る");
        retBtn.setOnClickListener(new OnClickListener() {

        	// Leaves without saving; the field contents are not copied into wkKoumoku.
        	public void onClick(View v) {
        		dspKoumokuHensyu();
        	}
        });

        final Button saveBtn = new Button(this);
        saveBtn.setText("保　存");
        saveBtn.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		SpannableStringBuilder sp = (SpannableStringBuilder)etKoumokuMei.getText();
        		// Line breaks from the soft keyboard or a paste are dropped, as one would split the
        		// record over two lines of the file.
        		String mei = sp.toString().replaceAll("[\r\n]", "");
        		// A name is required: if nothing is left after line breaks are stripped, the form
        		// stays open.
        		if("".equals(mei)){
        			Toast.makeText(acty, "項目名が入力されていません", Toast.LENGTH_LONG).show();
        			return;
        		}

        		wkKoumoku.setKoumokuMei(mei);

                sp = (SpannableStringBuilder)etKoumokuNaiyou.getText();
        		wkKoumoku.setKoumokuNaiyou(sp.toString().replaceAll("[\r\n]", ""));

        		// Only a new entry is appended; an existing one was already changed in place
        		// above.
        		if(newDataFlg) {
            		Koumokus.add(wkKoumoku);
        		}
        		// Saved at once, then the editing screen is redrawn from Koumokus.
        		MainActivity.this.writeDataFile();

    			dspKoumokuHensyu();
        	}
        });

        TableLayout tb1 = new TableLayout(this);
        tb1.setGravity(Gravity.CENTER);
        TableRow tr1 = new TableRow(this);
        tr1.addView(retBtn);
        tr1.addView(saveBtn);
        tb1.addView(tr1);
        innerLayout.addView(tb1);

        TextView tv1 = new TextView(this);
        innerLayout.addView(tv1);

        TextView tvN1 = new TextView(this);
        tvN1.setText("項目名[※必須]");

        TextView tvN2 = new TextView(this);
        tvN2.setText("項目内容[※任意]");

        etKoumokuMei = new EditText(this);
        // The name stays on one line; the content field below shows ten.
        etKoumokuMei.setMaxLines(1);
        etKoumokuMei.setInputType(TYPE_CLASS_TEXT);
        etKoumokuMei.setText(hensyuKoumoku.getKoumokuMei());
        
        final Button kesiBtn1 = new Button(this);
        kesiBtn1.setText("消去");
        kesiBtn1.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		etKoumokuMei.setText("");
        	}
        });

        final Button kesiBtn2 = new Button(this);
        kesiBtn2.setText("消去");
        kesiBtn2.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		etKoumokuNaiyou.setText("");
        	}
        });

        etKoumokuNaiyou = new EditText(this);
        etKoumokuNaiyou.setLines(10);
        etKoumokuNaiyou.setGravity(Gravity.TOP);
        // Swallows the Enter key-down of a hardware keyboard. Line breaks that come in otherwise are
        // dropped on save, as a line break would split one record over two lines of the file.
        etKoumokuNaiyou.setOnKeyListener(
        		new View.OnKeyListener() {
           		          public boolean  onKey(View  v, int  keyCode, KeyEvent  event) {
           		            // Enterキーの処理
               	        	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
               	        		return true;
               	            	}
               	            	return false;
                                        }
        		}
        );
        etKoumokuNaiyou.setText(hensyuKoumoku.getKoumokuNaiyou());

        innerLayout.addView(new TextView(this)); //dummy text

        TableLayout tbN1 = new TableLayout(this);
        tbN1.setGravity(Gravity.CENTER);

        TableRow trN1 =  new TableRow(this);
        trN1.addView(tvN1);
        trN1.addView(kesiBtn1);
        tbN1.addView(trN1);
        innerLayout.addView(tbN1);

        innerLayout.addView(etKoumokuMei);

        innerLayout.addView(new TextView(this)); //dummy text
        innerLayout.addView(new TextView(this)); //dummy text

        TableLayout tbN2 = new TableLayout(this);
        tbN2.setGravity(Gravity.CENTER);

        TableRow trN2 =  new TableRow(this);
        trN2.addView(tvN2);
        trN2.addView(kesiBtn2);
        tbN2.addView(trN2);
        innerLayout.addView(tbN2);

        innerLayout.addView(etKoumokuNaiyou);

        setContentView(innerLayout);
    }

    /**
     * Shows the file list from allCsvFiles as the whole content view; row 0, the null, is the
     * header with the new-file button. The adapter is filled from the list on each call, so files
     * added or removed since show up after it.
     */
    private void dspFileIchiran(){

        FileIchiranArrayAdapter adapter = new FileIchiranArrayAdapter(this, R.layout.listview3);
        for(int i = 0; i < allCsvFiles.size(); i++){
        	adapter.add(allCsvFiles.get(i));
        }

        ListView lv = new ListView(this);
		lv.setAdapter(adapter);

        setContentView(lv);
    }

    /**
     * Shows one entry's name and content, the name in red when its check value is 1 and in black
     * otherwise. Its back button returns to the view screen, not to the editor.
     */
    private void dspNaiyou(Koumoku naiyouKoumoku){

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);

        innerLayout.addView(new TextView(this)); //dummy text
        
        TextView tvTitle = new TextView(this);
        tvTitle.setTextSize(30);
        tvTitle.setText(naiyouKoumoku.getKoumokuMei());
        tvTitle.setBackgroundColor(Color.WHITE);
        if(naiyouKoumoku.getCheck() == 1){
        	tvTitle.setTextColor(Color.RED);
        } else {
            tvTitle.setTextColor(Color.BLACK);
        }
        innerLayout.addView(tvTitle);
        
        innerLayout.addView(new TextView(this)); //dummy text
        innerLayout.addView(new TextView(this)); //dummy text

        TextView tv = new TextView(this);
        tv.setText(naiyouKoumoku.getKoumokuNaiyou());
        tv.setBackgroundColor(Color.DKGRAY);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(20);
        innerLayout.addView(tv);

        innerLayout.addView(new TextView(this)); //dummy text
        innerLayout.addView(new TextView(this)); //dummy text

        final Button retBtn = new Button(this);
        retBtn.setText("戻　る");
        retBtn.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
            		MainActivity.this.dspKoumokuIchiran();
        	}
        });

        innerLayout.addView(retBtn);

        setContentView(innerLayout);
    }

    /**
     * Adapter for the view screen. Its items mirror Koumokus one to one, so each position is also
     * a Koumokus index, and the rows read their entry from Koumokus rather than from getItem.
     */
    private class KoumokuIchiranArrayAdapter extends ArrayAdapter<Koumoku> {

        private LayoutInflater inflater;
        private int layout;
        /**
         * Last data position drawn; the listeners of this adapter take their position through
         * pos(int) instead.
         */
        private int selKoumokuNum = 0;
	    public KoumokuIchiranArrayAdapter(Context context, int layout) {
	      super(context, layout);
	      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      this.layout = layout;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      // Rows are recycled, so each branch below sets the visibility and enabled state of the
	      // checkbox and both buttons itself rather than relying on the inflated defaults.
	      if (convertView == null) {
	        convertView = inflater.inflate(this.layout, null);
	      }

	      final TextView tv = convertView.findViewById(R.id.TextView01);
	      final Button editBtn = convertView.findViewById(R.id.btnEdt);
	      final Button retBtn = convertView.findViewById(R.id.btnRet);
	      CheckBox cb = convertView.findViewById(R.id.checkbox);
	      // Row 0 is the header: the title from FileName, the edit and back buttons, and no
	      // checkbox.
	      if(position == 0){
	    	  tv.setText(FileName + "\n[閲覧]");
	    	  tv.setBackgroundColor(Color.BLACK);
	    	  tv.setTextColor(Color.YELLOW);
	    	  //ゼロ番目は表題かつ編集ボタンを出す
	    	  tv.setGravity(Gravity.CENTER);
	    	  editBtn.setText("編集");
	    	  editBtn.setOnClickListener(new OnClickListener() {
	    		  public void onClick(View v) {
	    			  MainActivity.this.dspKoumokuHensyu();
	    		  }
	    	  });
	    	  retBtn.setText("戻る");
	    	  retBtn.setOnClickListener(new OnClickListener() {
	    		  public void onClick(View v) {
	    			  MainActivity.this.dspFileIchiran();
	    		  }
	    	  });

	    	  cb.setEnabled(false);
	    	  cb.setVisibility(Button.INVISIBLE);

	    	  editBtn.setEnabled(true);
	    	  editBtn.setVisibility(Button.VISIBLE);

	    	  retBtn.setEnabled(true);
	    	  retBtn.setVisibility(Button.VISIBLE);

	      } else {
	    	  selKoumokuNum = position;
	    	  tv.setText(MainActivity.this.Koumokus.get(position).getKoumokuMei());
	    	  tv.setBackgroundColor(Color.BLACK);
	    	  tv.setTextColor(Color.WHITE);
	    	  //他はリスト状態にする
	    	  tv.setGravity(Gravity.LEFT);
	    	  // 生成時の行番号をリスナーに持たせる
	    	  tv.setOnClickListener(new OnClickListener() {
	    		  private int pos = 0;
	              // Stores the row's position in the listener and returns the listener, so the
	              // position is fixed when the row is drawn.
	              public OnClickListener pos(int pos) {
	            	  this.pos = pos;
	                  return this;
	              }
	    		  public void onClick(View v) {
	    			  // An entry with null or empty content does not open the detail screen; the
	    			  // tap is ignored.
	    			  if(MainActivity.this.Koumokus.get(pos).getKoumokuNaiyou() == null
	    			  || "".equals(MainActivity.this.Koumokus.get(pos).getKoumokuNaiyou())){
	    				  return;
	    			  }
	    		      MainActivity.this.dspNaiyou(MainActivity.this.Koumokus.get(pos));
	    		  }
	              }.pos(position));
	    	  allTVs.add(tv);

	    	  // A check value of 1 shows as checked; any other value shows as unchecked.
	    	  if(MainActivity.this.Koumokus.get(position).getCheck() == 1) {
		    	  cb.setChecked(true);
	    	  } else {
	    		  cb.setChecked(false);
	    	  }
	    	  cb.setEnabled(true);
	    	  cb.setVisibility(Button.VISIBLE);
	    	  //選択肢　反映
	    	  cb.setOnClickListener(new OnClickListener() {
	              private int pos = 0;
		          public OnClickListener pos(int pos) {
	            	  this.pos = pos;
		              return this;
	              }
		          public void onClick(View v) {
		        	  // The box has already toggled when this runs, so its new state sets the
		        	  // check value to 1 or 0, and the whole file is written at once so the state
		        	  // survives leaving the screen.
		        	  CheckBox cb = (CheckBox)v;
		        	  if(cb.isChecked()){
		        		  MainActivity.this.Koumokus.get(pos).setCheck(1);
			          } else {
			        	    MainActivity.this.Koumokus.get(pos).setCheck(0);
			          }
				      MainActivity.this.writeDataFile();

		          }
	          }.pos(position));

	    	  editBtn.setEnabled(false);
	    	  editBtn.setVisibility(Button.INVISIBLE);

	    	  retBtn.setEnabled(false);
	    	  retBtn.setVisibility(Button.INVISIBLE);
	      }

	      return convertView;
	    }
	
	    @Override
	    public void add(Koumoku item) {
	      super.add(item);
	    }
    }

    /**
     * Adapter for the editing screen, aligned with Koumokus like the view adapter. Data rows hand
     * their position to listeners through selKoumokuNum, which is set just before the listeners
     * are created and copied by each listener's field initializer.
     */
    private class KoumokuHensyuArrayAdapter extends ArrayAdapter<Koumoku> {

        private LayoutInflater inflater;
        private int layout;
        private int selKoumokuNum = 0;
	    public KoumokuHensyuArrayAdapter(Context context, int layout) {
	      super(context, layout);
	      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      this.layout = layout;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      if (convertView == null) {
	        convertView = inflater.inflate(this.layout, null);
	      }

	      // Header row: only the add and back buttons show; the move buttons, the separator and
	      // the delete button are hidden and disabled.
	      if(position == 0){
	    	  //ゼロ番目は表題かつ編集ボタンを出す
	    	  convertView.findViewById(R.id.btnUp).setEnabled(false);
	    	  convertView.findViewById(R.id.btnUp).setVisibility(Button.INVISIBLE);
	    	  convertView.findViewById(R.id.btnDwn).setEnabled(false);
	    	  convertView.findViewById(R.id.btnDwn).setVisibility(Button.INVISIBLE);
	    	  convertView.findViewById(R.id.tvBr).setEnabled(false);
	    	  convertView.findViewById(R.id.tvBr).setVisibility(Button.INVISIBLE);
	    	  convertView.findViewById(R.id.btnDel).setEnabled(false);
	    	  convertView.findViewById(R.id.btnDel).setVisibility(Button.INVISIBLE);
	    	  ((TextView)convertView.findViewById(R.id.tvKoumoku)).setText(FileName + "\n[編集]");
	    	  ((TextView)convertView.findViewById(R.id.tvKoumoku)).setTextColor(Color.RED);
	    	  ((TextView)convertView.findViewById(R.id.tvKoumoku)).setGravity(Gravity.CENTER);
	    	  ((Button)convertView.findViewById(R.id.btnAdd)).setText("追加");
	    	  convertView.findViewById(R.id.btnAdd).setOnClickListener(new OnClickListener() {
	    		  public void onClick(View v) {
	    			  // null opens the form for a new entry.
	    			  MainActivity.this.dspNaiyouHensyu(null);
	    		  }
	    	  });
	    	  ((Button)convertView.findViewById(R.id.btnRet)).setText("戻る");
	    	  convertView.findViewById(R.id.btnRet).setOnClickListener(new OnClickListener() {
	    		  public void onClick(View v) {
	    			  MainActivity.this.dspKoumokuIchiran();
	    		  }
	    	  });

	    	  convertView.findViewById(R.id.btnAdd).setEnabled(true);
	    	  convertView.findViewById(R.id.btnAdd).setVisibility(Button.VISIBLE);
	    	  convertView.findViewById(R.id.btnRet).setEnabled(true);
	    	  convertView.findViewById(R.id.btnRet).setVisibility(Button.VISIBLE);
	      } else {
	    	  // Set first so every listener created below copies this row's position into its pos
	    	  // field.
	    	  selKoumokuNum = position;
	    	  convertView.findViewById(R.id.btnUp).setEnabled(true);
	    	  convertView.findViewById(R.id.btnUp).setVisibility(Button.VISIBLE);
	    	  convertView.findViewById(R.id.btnDwn).setEnabled(true);
	    	  convertView.findViewById(R.id.btnDwn).setVisibility(Button.VISIBLE);
	    	  convertView.findViewById(R.id.tvBr).setEnabled(true);
	    	  convertView.findViewById(R.id.tvBr).setVisibility(Button.VISIBLE);
	    	  convertView.findViewById(R.id.btnDel).setEnabled(true);
	    	  convertView.findViewById(R.id.btnDel).setVisibility(Button.VISIBLE);
	    	  ((Button)convertView.findViewById(R.id.btnUp)).setText("↑");
	    	  convertView.findViewById(R.id.btnUp).setOnClickListener(new OnClickListener() {
	    		  private int pos = selKoumokuNum;
	    		  public void onClick(View v) {
	    			  //押下されたら一つ上げる
	    			  if(pos > 1){
	    				  Koumoku km = MainActivity.this.Koumokus.remove(pos - 1);
	    				  MainActivity.this.Koumokus.add(pos , km);
					      MainActivity.this.writeDataFile();

	    		          MainActivity.this.dspKoumokuHensyu();
	    			  }
	    		  }
	    	  });
	    	  
	    	  ((Button)convertView.findViewById(R.id.btnDwn)).setText("↓");
	    	  convertView.findViewById(R.id.btnDwn).setOnClickListener(new OnClickListener() {
	    		  private int pos = selKoumokuNum;
	    		  public void onClick(View v) {
	    			  //押下されたら一つ下げる
	    			  if(pos < MainActivity.this.Koumokus.size() - 1){
	    				  Koumoku km = MainActivity.this.Koumokus.remove(pos);
	    				  MainActivity.this.Koumokus.add(pos + 1 , km);
				          MainActivity.this.writeDataFile();

	    		          MainActivity.this.dspKoumokuHensyu();
	    			  }
	    		  }
	    	  });

	    	  ((Button)convertView.findViewById(R.id.btnDel)).setText("削除");
	    	  // Deletion goes through the confirm dialog; nothing is removed until OK is pressed
	    	  // there.
	    	  convertView.findViewById(R.id.btnDel).setOnClickListener(new OnClickListener() {
	    		  private int pos = selKoumokuNum;
	    		  public void onClick(View v) {
	    			  MainActivity.this.dspDialogDelData(pos);
	    		  }
	    	  });
	    	  
	    	  ((TextView)convertView.findViewById(R.id.tvKoumoku)).setTextColor(Color.WHITE);
	    	  ((TextView)convertView.findViewById(R.id.tvKoumoku)).setGravity(Gravity.LEFT);
	    	  ((TextView)convertView.findViewById(R.id.tvKoumoku)).setText("  " + MainActivity.this.Koumokus.get(position).getKoumokuMei()); //本文微妙に字下げ
	    	  ((TextView)convertView.findViewById(R.id.tvKoumoku)).setTextSize(20);
	    	  convertView.findViewById(R.id.tvKoumoku).setOnClickListener(new OnClickListener() {
	    		  private int pos = selKoumokuNum;
	    		  // Opens the form on the same Koumoku object, so a save edits it in place.
	    		  public void onClick(View v) {
	    			  //押下されたら詳細編集
	    			  MainActivity.this.dspNaiyouHensyu(MainActivity.this.Koumokus.get(pos));
	    		  }
	              });

	    	  convertView.findViewById(R.id.btnAdd).setEnabled(false);
	    	  convertView.findViewById(R.id.btnAdd).setVisibility(Button.INVISIBLE);
	    	  convertView.findViewById(R.id.btnRet).setEnabled(false);
	    	  convertView.findViewById(R.id.btnRet).setVisibility(Button.INVISIBLE);
	      }

	      return convertView;
	    }
	
	    @Override
	    public void add(Koumoku item) {
	      super.add(item);
	    }
    }

    /**
     * Form for creating a new list file. Its name field is etFileName, separate from the
     * editor's name field.
     */
    private void dspNewFile(){

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tvN1 = new TextView(this);
        tvN1.setText("新規ファイル名");

        etFileName = new EditText(this);
        etFileName.setMaxLines(1);
        etFileName.setInputType(TYPE_CLASS_TEXT);

        final Button kesiBtn1 = new Button(this);
        kesiBtn1.setText("消去");
        kesiBtn1.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		etFileName.setText("");
        	}
        });

        TableLayout tbN1 = new TableLayout(this);
        tbN1.setGravity(Gravity.CENTER);

        TableRow trN1 =  new TableRow(this);
        trN1.addView(tvN1);
        trN1.addView(kesiBtn1);
        tbN1.addView(trN1);
        innerLayout.addView(tbN1);

        innerLayout.addView(etFileName);

        final Button retBtn = new Button(this);
        retBtn.setText("戻　る");
        retBtn.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
                	MainActivity.this.dspFileIchiran();
        	}
        });

        final Button newBtn = new Button(this);
        newBtn.setText("生　成");
        newBtn.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
            	    SpannableStringBuilder sp = (SpannableStringBuilder)etFileName.getText();
                    // FileName takes the text as typed and selFile is cleared, so getPath now
                    // resolves to the AnyList folder with .csv appended. Example: typing memo
                    // gives <files dir>/AnyList/memo.csv.
                    MainActivity.this.FileName = sp.toString();
                    MainActivity.this.selFile = null;
                    // The name of an existing list is refused, as opening it below would empty it.
                    if(MainActivity.this.getPath().exists()){
                        Toast.makeText(acty, "同じ名前のファイルが既にあります。", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try{
                        //ノーマルなファイル出力
                        MainActivity.this.fos = new FileOutputStream(MainActivity.this.getPath(), false);
                        MainActivity.this.osw = new OutputStreamWriter(MainActivity.this.fos, "UTF-8");
                        PrintWriter pw = new PrintWriter(MainActivity.this.osw);

                		pw.append("");
                		pw.close();
                		MainActivity.this.osw.close();
                		MainActivity.this.fos.close();
                    } catch ( Exception e1 ) {
                        e1.printStackTrace( );
                        if(MainActivity.this.pw != null){
	                    		MainActivity.this.pw.close();
	                    	}
                    	if(MainActivity.this.osw != null){
	                    		try{
	                    		MainActivity.this.osw.close();
	                    		}catch(Exception e) {
	                    			e.printStackTrace( );
	                    		}
	                    	}
                    	if(MainActivity.this.fos != null){
	                    		try{
	                    		MainActivity.this.fos.close();
	                    		}catch(Exception e) {
	                    			e.printStackTrace( );
	                    		}
	                    	}
                    	// Shown when the empty file can't be created; the screen then goes back to
                    	// the file list.
                    	Toast.makeText(acty, "ファイル生成に失敗しました。\nスマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。", Toast.LENGTH_LONG).show();

                        MainActivity.this.dspFileIchiran();

                        return;
                    }

                    // The new file is appended to the end of the file list instead of the tree
                    // being scanned again.
                    allCsvFiles.add(MainActivity.this.getPath());

                    // 作成した時にEditするという事で
	                MainActivity.this.Koumokus = new ArrayList<Koumoku>();
	                // A fresh list holding only the header placeholder; the editing screen opens
	                // empty, and the first save writes into the new file.
	                MainActivity.this.Koumokus.add(null);

                    MainActivity.this.dspKoumokuHensyu();
        	}
        });

        TableLayout tb1 = new TableLayout(this);
        tb1.setGravity(Gravity.CENTER);
        TableRow tr1 = new TableRow(this);
        tr1.addView(retBtn);
        tr1.addView(newBtn);
        tb1.addView(tr1);
        innerLayout.addView(tb1);

        setContentView(innerLayout);
    }

    /**
     * Writes each entry from index 1 as one line of check, name and content, each followed by a
     * comma, replacing the file getPath returns. Example: check 1, name A and content B give
     * 1,A,B, while a null content gives 1,A,, so it reads back as a two-field line. Any failure
     * shows a toast and ends the method; nothing is thrown to the caller.
     */
    private void writeDataFile(){
        try{
        	{
        		// A comma would add a field to the line: name a,b with content c would give
        		// 0,a,b,c, which splits into four fields and is rejected by readDataFile.
        		for(int i = 1; i < Koumokus.size(); i++){
        			Koumoku k = Koumokus.get(i);
            		//CSVなのに、項目内に","が含まれているとき
            		if((k.getKoumokuMei() != null
            			&&
            			k.getKoumokuMei().indexOf(",") != -1
            			)
        			||
        			(k.getKoumokuNaiyou() != null
            			&&
            			k.getKoumokuNaiyou().indexOf(",") != -1
            			)
            		){
        				throw new Exception();//データ投入はまとめて後で行うので、
        				//全件チェックが終わるまで既存ファイルを壊さないようにする
        			}
        		}
        	}
            // getPath returns selFile when a file was opened from the list, otherwise the path
            // built from FileName.
            fos = new FileOutputStream(getPath(), false);
            osw = new OutputStreamWriter(fos, "UTF-8");
            pw = new PrintWriter(osw);

            Koumoku km;
            for(int i = 1; i < Koumokus.size(); i++){
            	km = Koumokus.get(i);
            	pw.append(km.getCheck() + ","
            	+ km.getKoumokuMei() + ","
            	+ (km.getKoumokuNaiyou() == null ? "" : km.getKoumokuNaiyou()) + ","
            	+ "\n");
            }
            pw.close();
            osw.close();
            fos.close();
        } catch ( Exception e ) {
            e.printStackTrace( );
            if(pw != null){
        		pw.close();
        	}
        	if(osw != null){
        		try{
        		osw.close();
        		}catch(Exception e1) {
        			e1.printStackTrace( );
        		}
        	}
        	if(fos != null){
        		try{
        		fos.close();
        		}catch(Exception e1) {
        			e1.printStackTrace( );
        		}
        	}
        	if(isExists){
            	Toast.makeText(acty, "ファイル書き込みに失敗しました。(半角カンマ(,)が入っていないか確認してください)\nまた、スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。", Toast.LENGTH_LONG).show();
        	} else {
            	Toast.makeText(acty, "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにした後、再度インストールし直してください。", Toast.LENGTH_LONG).show();
        	}
            return;
        }
    }

    /**
     * Loads allCsvFiles.get(fileNum) line by line into a new list headed by a null and only then
     * puts it into Koumokus. On any failure, such as a check value that isn't a number or a line
     * that doesn't split into two or three fields, Koumokus becomes null, which the file list's
     * click listener takes as the sign to stay on the file list.
     */
    private void readDataFile(int fileNum){
        try{
            fis = new FileInputStream(allCsvFiles.get(fileNum));
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            ArrayList<Koumoku> loadKoumoku= new ArrayList<Koumoku>();
            loadKoumoku.add(null);
            Koumoku km;
            String oneLine;
            while ((oneLine = br.readLine()) != null) {
            	//各行をCSVで分割
            	String[] ary = oneLine.split(",");
            	if(ary.length == 2){//項目内容が無くて、チェックカラムと項目名だけの場合
            		km = new Koumoku();
            		// parseInt throws on anything that isn't an integer, which also fails the
            		// whole read.
            		km.setCheck(Integer.parseInt(ary[0]));
            		km.setKoumokuMei(ary[1]);
            		loadKoumoku.add(km);
            	} else if(ary.length == 3){
            		//通常パターン（３つ揃ってる時）
            		km = new Koumoku();
            		km.setCheck(Integer.parseInt(ary[0]));
            		km.setKoumokuMei(ary[1]);
            		km.setKoumokuNaiyou(ary[2]);
            		loadKoumoku.add(km);
            	} else {
            		//例外
            		throw new Exception();
            	}

            }

        	//読み込みが全件完了した時だけ、入れ替えする
            Koumokus = loadKoumoku;

    		br.close();
    		isr.close();
    		fis.close();
        } catch ( Exception except ) {
        	Toast.makeText(acty, "ファイル読み込みに失敗しました。\nスマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。", Toast.LENGTH_LONG).show();
        	//途中まで読み込んだりされていたら嫌なので、リストも捨てる
        	Koumokus = null;
        	except.printStackTrace( );
	    	if(br != null){
	    		try{
	    		br.close();
	    		} catch( Exception e ) {
	    			e.printStackTrace( );
	    		}
	    	}
	    	if(isr != null){
	    		try{
	    		isr.close();
	    		} catch( Exception e ) {
	    			e.printStackTrace( );
	    		}
	    	}
	    	if(fis != null){
	    		try{
	    		fis.close();
	    		} catch( Exception e ) {
	    			e.printStackTrace( );
	    		}
	    	}
        	return;
        }
    }

    /**
     * Asks for confirmation before deleting the entry at delPos of Koumokus: OK removes it, writes
     * the file and redraws the editing screen, and cancel only closes the dialog. The position
     * goes through the delPos field because the OK listener's field initializer copies it when the
     * listener is built.
     */
    private void dspDialogDelData(int delPos){
    	this.delPos = delPos;
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setTitle("削除確認");
    	alertDialog.setMessage("削除します。\nよろしいですか？");
		alertDialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				private int pos = MainActivity.this.delPos;
				public void onClick(DialogInterface dialog, int which) {
	        		MainActivity.this.Koumokus.remove(pos);
			        MainActivity.this.writeDataFile();
	
			        MainActivity.this.dspKoumokuHensyu();
			    	}
			});

		alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	return;
			    }
			});
		alertDialog.show();
    }

    /**
     * Same confirmation for the file list: OK removes the entry at delPos from allCsvFiles,
     * deletes that file from storage and redraws the file list. Removal shifts later files up by
     * one, and the redraw builds new listeners from the new positions.
     */
    private void dspDialogDelFile(int delPos){
    	this.delPos = delPos;
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setTitle("削除確認");
    	alertDialog.setMessage("削除します。\nよろしいですか？");
		alertDialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				private int pos = MainActivity.this.delPos;
				public void onClick(DialogInterface dialog, int which) {
					allCsvFiles.remove(pos).delete();
	
			        MainActivity.this.dspFileIchiran();
			    	}
			});

		alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	return;
			    }
			});
		alertDialog.show();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// The ids 1 and 2 given here are the cases onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 1, Menu.NONE, "プライバシーポリシー");
		menu.add(Menu.NONE, 2, Menu.NONE, "Sample Apps Home Page");
		
        return true;
    }

	/**
	 * Items 1 and 2 replace the whole screen with the main layout's web view and load a page in
	 * it; only item 2 turns on JavaScript. Every item, known or not, is reported as handled.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
	    WebView myWebView;

		switch(item.getItemId())
		{
		case 1:
			setContentView(R.layout.main);
			myWebView = this.findViewById(R.id.webview);
		    myWebView.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html");
			break;
		case 2:
			setContentView(R.layout.main);
			myWebView = this.findViewById(R.id.webview);
		    WebSettings webSettings = myWebView.getSettings();
		    webSettings.setJavaScriptEnabled(true);//JavaScriptの動作を許可
		    myWebView.loadUrl("https://apps.example/home/");
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always lets the menu show.
		return true;
	}

	/**
	 * Adapter for the file list, aligned with allCsvFiles so each position is an index into it. As
	 * in the editing adapter, its listeners copy selFileNum, which is set just before they are
	 * created.
	 */
	private class FileIchiranArrayAdapter extends ArrayAdapter<File> {
	
	    private LayoutInflater inflater;
	    private int layout;
	    private int selFileNum = 0;
	    public FileIchiranArrayAdapter(Context context, int layout) {
	      super(context, layout);
	      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      this.layout = layout;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      if (convertView == null) {
	        convertView = inflater.inflate(this.layout, null);
	      }
	
	      // Header row: the title and the new-file button only; delete and back stay hidden.
	      if(position == 0){
	    	  convertView.findViewById(R.id.btnFileDel).setEnabled(false);
	    	  convertView.findViewById(R.id.btnFileDel).setVisibility(Button.INVISIBLE);
	    	  ((TextView)convertView.findViewById(R.id.tvFileName)).setText("《CSVファイル一覧》");
	    	  //ファイル名は中央寄せ風に
	    	  ((TextView)convertView.findViewById(R.id.tvFileName)).setGravity(Gravity.CENTER);
	    	  ((Button)convertView.findViewById(R.id.btnFileMake)).setText("新規");
	    	  convertView.findViewById(R.id.btnFileMake).setOnClickListener(new OnClickListener() {
	    		  public void onClick(View v) {
	    			  MainActivity.this.dspNewFile();
	    		  }
	    	  });
	    	  convertView.findViewById(R.id.btnFileMake).setEnabled(true);
	    	  convertView.findViewById(R.id.btnFileMake).setVisibility(Button.VISIBLE);
	
	    	  convertView.findViewById(R.id.btnRet).setEnabled(false);
	    	  convertView.findViewById(R.id.btnRet).setVisibility(Button.INVISIBLE);
	
	      } else {
	    	  ((Button)convertView.findViewById(R.id.btnFileDel)).setText("削除");
	    	  convertView.findViewById(R.id.btnFileDel).setEnabled(true);
	    	  convertView.findViewById(R.id.btnFileDel).setVisibility(Button.VISIBLE);
	    	  // Set before the two listeners below so both copy this row's position.
	    	  selFileNum = position;
	    	  convertView.findViewById(R.id.btnFileDel).setOnClickListener(new OnClickListener() {
	    		  private int pos = selFileNum;
	    		  public void onClick(View v) {
	    			  MainActivity.this.dspDialogDelFile(pos);
	    		  }
	    	  });
	    	  ((TextView)convertView.findViewById(R.id.tvFileName)).setGravity(Gravity.LEFT);
	    	  ((TextView)convertView.findViewById(R.id.tvFileName)).setText("  " + allCsvFiles.get(position).getName()); //本文微妙に字下げ
	    	  ((TextView)convertView.findViewById(R.id.tvFileName)).setTextSize(20);
	    	  convertView.findViewById(R.id.tvFileName).setOnClickListener(new OnClickListener() {
	    		  private int pos = selFileNum;
	    		  public void onClick(View v) {
	    			  // FileName is the name without the "csv" ending that the scan matched, in any
	    			  // case and with its dot: "memo.csv" and "memo.CSV" give "memo". Later saves go
	    			  // through getPath to the opened file itself.
	    			  MainActivity.this.FileName = allCsvFiles.get(pos).getName().replaceFirst("(?i)\\.?csv$", "");
	    			  MainActivity.this.selFile = allCsvFiles.get(pos);
	    			  // readDataFile reads allCsvFiles.get(pos), the same file as selFile. If it
	    			  // fails, Koumokus is null and the screen stays on the file list.
	    			  MainActivity.this.readDataFile(pos);
	    			  if(MainActivity.this.Koumokus != null){
	      			      MainActivity.this.dspKoumokuIchiran();
	    		      } else {
	    			      return;
	    		      }
	              }
	          });
	
	    	  convertView.findViewById(R.id.btnFileMake).setEnabled(false);
	    	  convertView.findViewById(R.id.btnFileMake).setVisibility(Button.INVISIBLE);
	    	  convertView.findViewById(R.id.btnRet).setEnabled(false);
	    	  convertView.findViewById(R.id.btnRet).setVisibility(Button.INVISIBLE);
	      }
	
	      return convertView;
	    }
	
	    @Override
	    public void add(File item) {
	      super.add(item);
	    }
	}
}
