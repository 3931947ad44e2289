/*
 * Shows one note, or several notes joined, as a styled HTML page in a WebView, then shares it as
 * plain text, a JPEG, or a PDF, or sends it to the system print dialog. The load methods fill
 * shareTitle and shareBody once in onCreate, and loadHtml rebuilds the page from them whenever the
 * alignment or background changes. The PDF path drives the WebView's print adapter by hand:
 * generatePdf sets the descriptor, adapter and page ranges, and its layout callback calls
 * writePdfFile, which reads those same fields. The write callback shares the file and closes the
 * activity.
 */
package com.dranozo.note.android.phone.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import app.net.AnnexCrypto;
import proxy.CallbackProxyBuilder;
import app.share.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * 分享笔记.
 * */
public class ShareNoteActivity extends SwipeBackActivity implements View.OnClickListener
{
	/**
	 * Set from the intent; picks loadManyNotes or loadSingleNote at start, and picks the chooser
	 * branch or the single-note branch in shareText.
	 */
	public boolean isMany = false;
	/**
	 * In many mode this is a comma-separated id list that loadManyNotes splits; otherwise it is
	 * one note id.
	 */
	public String noteId;
	/**
	 * Starts as the intent extra and is replaced by the note's title when one note is loaded. It
	 * is inserted into the title paragraph as-is, and its length sets the first alignment.
	 */
	public String shareTitle = "";
	/**
	 * Note HTML with crossorigin attributes removed; loadHtml and buildBodyHtml insert it
	 * unchanged.
	 */
	public String shareBody = "";
	public WebView webView;
	//选择图片面板
	public View selectImgLayout;
	/**
	 * Drives the title paragraph's text-align; onCreate recomputes it from the title length, and
	 * toggleTitleAlign flips it.
	 */
	public boolean alignCenter = true;
	public ImageView alignImage;
	//PDF文件路径
	public String pdfPath;
	public PrintDocumentAdapter documentAdapter;
	public PageRange[] pageRanges;
	public ParcelFileDescriptor pdfDescriptor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView inflates the WebView, because the platform requires this
		// call before any WebView exists. It lets the whole page, not only its visible part, be
		// drawn for capture and printing.
		WebView.enableSlowWholeDocumentDraw();
		getWindow().setStatusBarColor(Color.parseColor("#FaFaFa"));
		getWindow().setNavigationBarColor(Color.WHITE);
		//顶部状态栏文本字为黑色
		View decorView = getWindow().getDecorView();
		// The light-status-bar flag makes the status icons dark so they show on the near-white bar
		// set above.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		setContentView(R.layout.share_note_activity);
		//标题对齐
		alignImage = findViewById(R.id.imgTitleAlgin);
		alignImage.setOnClickListener(this);
		//回退按钮
		findViewById(R.id.imgBack).setOnClickListener(this);
		//分享TEXT
		findViewById(R.id.btn_text).setOnClickListener(this);
		//分享IMAGE
		findViewById(R.id.btn_img).setOnClickListener(this);
		//分享PDF
		findViewById(R.id.btn_pdf).setOnClickListener(this);
		//打印
		findViewById(R.id.imgPrint).setOnClickListener(this);
		//保存图片
		findViewById(R.id.imgSaveImg).setOnClickListener(this);
		//背景
		findViewById(R.id.bgImg1).setOnClickListener(this);
		findViewById(R.id.bgImg2).setOnClickListener(this);
		findViewById(R.id.bgImg3).setOnClickListener(this);
		findViewById(R.id.bgImg4).setOnClickListener(this);
		findViewById(R.id.bgImg5).setOnClickListener(this);
		findViewById(R.id.bgImg6).setOnClickListener(this);
		// The bgImgc views go to the same onClick block as the bgImg views; each view's tag holds
		// the background number that block loads.
		findViewById(R.id.bgImgc1).setOnClickListener(this);
		findViewById(R.id.bgImgc2).setOnClickListener(this);
		findViewById(R.id.bgImgc3).setOnClickListener(this);
		findViewById(R.id.bgImgc4).setOnClickListener(this);
		findViewById(R.id.bgImgc5).setOnClickListener(this);
		findViewById(R.id.bgImgc6).setOnClickListener(this);
		findViewById(R.id.bgImgc7).setOnClickListener(this);
		findViewById(R.id.bgImgc8).setOnClickListener(this);
		findViewById(R.id.bgImgc9).setOnClickListener(this);
		findViewById(R.id.bgImgc10).setOnClickListener(this);
		findViewById(R.id.bgImgc11).setOnClickListener(this);
		findViewById(R.id.bgImgc12).setOnClickListener(this);
		findViewById(R.id.bgImg7).setOnClickListener(this);
		findViewById(R.id.bgImg8).setOnClickListener(this);
		findViewById(R.id.bgImg9).setOnClickListener(this);
		findViewById(R.id.bgImg10).setOnClickListener(this);
		findViewById(R.id.bgImg11).setOnClickListener(this);
		findViewById(R.id.bgImg12).setOnClickListener(this);
		findViewById(R.id.bgImg13).setOnClickListener(this);
		findViewById(R.id.bgImg14).setOnClickListener(this);
		findViewById(R.id.bgImg15).setOnClickListener(this);
		findViewById(R.id.bgImg16).setOnClickListener(this);
		findViewById(R.id.bgImg17).setOnClickListener(this);
		findViewById(R.id.bgImg18).setOnClickListener(this);
		findViewById(R.id.bgImg19).setOnClickListener(this);
		findViewById(R.id.bgImg20).setOnClickListener(this);
		findViewById(R.id.bgImg21).setOnClickListener(this);
		findViewById(R.id.bgImg22).setOnClickListener(this);
		findViewById(R.id.bgImg23).setOnClickListener(this);
		findViewById(R.id.bgImg24).setOnClickListener(this);
		findViewById(R.id.bgImg25).setOnClickListener(this);
		findViewById(R.id.bgImg26).setOnClickListener(this);
		findViewById(R.id.bgImg27).setOnClickListener(this);
		findViewById(R.id.bgImg28).setOnClickListener(this);
		findViewById(R.id.bgImg29).setOnClickListener(this);
		findViewById(R.id.bgImg30).setOnClickListener(this);
		findViewById(R.id.bgImg31).setOnClickListener(this);
		findViewById(R.id.bgImg32).setOnClickListener(this);
		findViewById(R.id.bgImg33).setOnClickListener(this);
		findViewById(R.id.bgImg34).setOnClickListener(this);
		findViewById(R.id.bgImg35).setOnClickListener(this);
		findViewById(R.id.bgImg36).setOnClickListener(this);
		//选择图片
		findViewById(R.id.imgSelectBg).setOnClickListener(this);
		// Panel of background thumbnails; it is hidden before any share, print or save and on any
		// touch of the page.
		selectImgLayout =(View) findViewById(R.id.ly_selectImg);
		//加载视图
		webView = findViewById(R.id.webView);
		//单击WEBVIEW后隐藏选择图片面板
		webView.setOnTouchListener(new WebView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the WebView still scrolls and
				// handles it.
				hideBgPanel();
				return false;
			}
		});

		//接收参数
		Intent intent = getIntent();
		// With no intent nothing is loaded and the page stays blank.
		if (intent != null)
		{
			isMany = intent.getBooleanExtra("isMany", false);
			noteId = intent.getStringExtra("noteId");
			shareTitle = intent.getStringExtra("shareTitle");
			//单条或多条数据
			if (isMany)
				loadManyNotes();
			else
				loadSingleNote();
			//标题较短时居中，否则左对齐
			if(shareTitle.length() < 15){
				// The check runs after the load methods, so it sees the note's title. A
				// 14-character title is centred; one of 15 or more is left-aligned.
				alignCenter = true;
				alignImage.setImageResource(R.drawable.ic_format_align_center);
			}else{
				alignCenter = false;
				alignImage.setImageResource(R.drawable.ic_format_align_left);
			}
			//加载背景
			ConfigCenter config = new ConfigCenter();
			// The stored background number names the per-background stylesheet in loadHtml.
			String bg = config.getShareBgNo();
			loadHtml(bg);
		}
	}
	
	//多条数据
	public final void loadManyNotes()
	{
		// With exactly one id the title comes from that note, and a missing note closes the
		// activity. With several ids the intent's title is kept.
		String[] ids = noteId.split(",");
		if (ids.length == 1)
		{
			Note note = NoteSys.getNote(ids[0]);
			if (note == null)
			{
				finish();
				return;
			}
			shareTitle = note.getTitle();
		}
		Context ctx = ShareNoteActivity.this;
		// Body HTML for every id in the list comes from NoteHelper.getBodyIncludeClilds.
		NoteHelper noteHelper = new NoteHelper();
		//获得BODY，并去除跨域属性
		shareBody = removeCrossOrigin(noteHelper.getBodyIncludeClilds(ctx, ids));
	}
	
	//单条，无子笔记
	public final void loadSingleNote()
	{
		Note note = NoteSys.getNote(noteId);
		if (note == null)
		{
			finish();
			return;
		}
		shareTitle = note.getTitle();
		//加密时，正文需要解密
		if (note.isEncrypt())
		{
			// The body is decrypted before the crossorigin text is stripped, so the stripping
			// works on readable HTML; the note's annexes are decrypted as well.
			note.setBody(AnnexCrypto.decrypt(note.getBody()));
			AnnexUtil.decryptAnnex(this, note);
		}
		//去除跨域属性
		shareBody = removeCrossOrigin(note.getBody());
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (webView != null)
		{
			// Destroying the WebView frees its native resources; the null marks it gone after the
			// activity ends.
			webView.destroy();
			webView = null;
		}
	}
	
	@Override
	public void onStart()
	{
		// The Tool call below runs on every start, not only the first, before any save or share
		// writes a file.
		super.onStart();
		//申请存储权限
		Tool.requestStoragePermiss(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
			//回退
			case R.id.imgBack:{
				finish();
				break;	
			}
			//标题对齐
			case R.id.imgTitleAlgin:{
				toggleTitleAlign();
				break;	
			}
			//Text
			case R.id.btn_text:{
				shareText();
				break;
			}
			//图片
			case R.id.btn_img:{
				shareImage();
				break;
			}
			//PDF
			case R.id.btn_pdf:{
				sharePdf();
				break;
			}
			//打印
			case R.id.imgPrint:{
				printNote();
				break;
			}
			//打开/关闭 选择图片面板
			case R.id.imgSelectBg:{
				// Toggles the background panel between shown and gone.
				if(selectImgLayout.getVisibility() == View.GONE){
					selectImgLayout.setVisibility(View.VISIBLE);
				}else{
					selectImgLayout.setVisibility(View.GONE);
				}
				break;
			}
			//保存图片
			case R.id.imgSaveImg:{
				saveImage();
				break;
			}
			// Every background button falls through to one block that reads the number from the
			// view's tag.
			case R.id.bgImg1 :
			case R.id.bgImg2 :
			case R.id.bgImg3 :
			case R.id.bgImg4 :
			case R.id.bgImg5 :
			case R.id.bgImg6 :
			case R.id.bgImg7 :
			case R.id.bgImg8 :
			case R.id.bgImg9 :
			case R.id.bgImg10 :
			case R.id.bgImg11 :
			case R.id.bgImg12 :
			case R.id.bgImg13 :
			case R.id.bgImg14 :
			case R.id.bgImg15 :
			case R.id.bgImg16 :
			case R.id.bgImg17 :
			case R.id.bgImg18 :
			case R.id.bgImg19 :
			case R.id.bgImg20 :
			case R.id.bgImg21 :
			case R.id.bgImg22 :
			case R.id.bgImg23 :
			case R.id.bgImg24 :
			case R.id.bgImg25 :
			case R.id.bgImg26 :
			case R.id.bgImg27 :
			case R.id.bgImg28 :
			case R.id.bgImg29 :
			case R.id.bgImg30 :
			case R.id.bgImg31 :
			case R.id.bgImg32 :
			case R.id.bgImg33 :
			case R.id.bgImg34 :
			case R.id.bgImg35 :
			case R.id.bgImg36 :
			case R.id.bgImgc1 :
			case R.id.bgImgc2 :
			case R.id.bgImgc3 :
			case R.id.bgImgc4 :
			case R.id.bgImgc5 :
			case R.id.bgImgc6 :
			case R.id.bgImgc7 :
			case R.id.bgImgc8 :
			case R.id.bgImgc9 :
			case R.id.bgImgc10 :
			case R.id.bgImgc11 :
			case R.id.bgImgc12:{
				// The page is reloaded first, then the number is stored, so toggleTitleAlign and
				// the next opening use the same background.
				String bgNo = v.getTag().toString();
				//加载视图
				loadHtml(bgNo);
				ConfigCenter config = new ConfigCenter();
				config.setShareBgNo(bgNo);
				break;
			}
		}
	}
	
	//标题对齐
	public final void toggleTitleAlign(){
		// Flipping the alignment rebuilds the whole page with the stored background, because the
		// title style is fixed inside the HTML string.
		hideBgPanel();
		//反转
		alignCenter = !alignCenter;
		if(alignCenter){
			alignImage.setImageResource(R.drawable.ic_format_align_center);
		} else {
			alignImage.setImageResource(R.drawable.ic_format_align_left);
		}
		ConfigCenter config = new ConfigCenter();
		String bg = config.getShareBgNo();
		loadHtml(bg);
	}
	
	//加载视图
	public final void loadHtml(String bgNo){
		// The stylesheet name comes from bgNo; a bgNo of 3 would load webedit/3.css. The two
		// script sources are relative and resolve against the base URL passed to
		// loadDataWithBaseURL.
		String head = "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/bootstrap.min.css' />" +
					  "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/style.css' />" +
					  "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/"+bgNo+".css' />" +
					  "<script type=\"text/javascript\" src=\"jquery-3.2.1.min.js\"></script>" +
					  "<script type=\"text/javascript\" src=\"share.js\"></script>";
		// Same markup as buildBodyHtml: a title paragraph, the note body, and the app name as a
		// right-aligned footer.
		String body = "<body style='height:100%'><div id='divBody' style='padding:30px 30px 60px 30px;height:100%;'>" +
					  "<p style='text-align:"+(alignCenter ? "center" : "left")+";margin:15px 0px 40px 0px;font-size:18px;border-bottom:0px solid;'>"+shareTitle+"</p>"+
					  "<div style='min-height:300px;font-size:16px;word-break:break-all;text-align:justify;'>"+shareBody+"</div>"+
					  "<div style='float:left;width:100%;font-size:12px;text-align:right;padding:40px 0px 30px 0px;'>"+getString(R.string.app_name)+"</div>"+	
					  "</div></body>";
		
		String html = head + body;
		// No history URL is given; only the base URL matters, for resolving relative paths.
		webView.loadDataWithBaseURL(ConfigCenter.getWebBaseUrl(), html, "text/html", "utf-8", null);
	}
	
	//去除跨域属性
	public final String removeCrossOrigin(String html){
		// The pattern holds no regex metacharacters, so replaceAll removes each literal occurrence
		// and returns a new string.
		return html.replaceAll("crossorigin=\"anonymous\"", "");
	}
	
	//隐藏背景图片选择面板
	public final void hideBgPanel(){
		//隐藏选择面板
		selectImgLayout.setVisibility(View.GONE);
	}
	
	//打印笔记
	public final void printNote(){
		// Opens the system print dialog on the live WebView with A4 preselected; the user can
		// still change options there.
		hideBgPanel();
		// 打印管理器
	    PrintManager printManager = (PrintManager)this.getSystemService(Context.PRINT_SERVICE);
	    // 创建打印适配器
	    PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(shareTitle);
	    // 开始打印
	    PrintAttributes printAttributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
	    // The job name is the app name plus " Document".
	    printManager.print(getString(R.string.app_name) + " Document", adapter, printAttributes);
	}
	
	//保存图片到相册
	public final void saveImage(){
		hideBgPanel();
		// Both image buttons are disabled so no second capture starts while the delayed task is
		// pending.
		findViewById(R.id.btn_img).setEnabled(false);
		findViewById(R.id.imgSaveImg).setEnabled(false);
		//延时执行
		Handler handler = new Handler();
		// The capture runs 300 ms later on the main thread, not inside the click.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				//视图转换为图片
				ShareHelper share = new ShareHelper();
				Bitmap bmp = share.captureWebView(webView);
				// A null capture returns early. The buttons disabled above are enabled again and the
				// activity stays open.
				if(bmp == null){
					Toast.makeText(ShareNoteActivity.this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
					findViewById(R.id.btn_img).setEnabled(true);
					findViewById(R.id.imgSaveImg).setEnabled(true);
					return;
				}
				// b stays false if saving throws, so the toast reports failure; the bitmap is
				// recycled in finally either way.
				Boolean b = false;
				try
				{
					b = share.saveBitmapToGallery(ShareNoteActivity.this, bmp);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					bmp.recycle();
				}
				//提示
				Toast.makeText(ShareNoteActivity.this, getString(b ? R.string.saveImgToPhoto : R.string.saveFail), Toast.LENGTH_SHORT).show();
				// Once a bitmap was captured, the activity closes whether saving worked or not.
				finish();
			}
		}, 300);
		
	}
	
	//分享图片
	public final void shareImage(){
		hideBgPanel();
		findViewById(R.id.btn_img).setEnabled(false);
		findViewById(R.id.imgSaveImg).setEnabled(false);
		Toast.makeText(ShareNoteActivity.this, getString(R.string.buildImg), Toast.LENGTH_SHORT).show();
		//图片路径
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");	
		// The name is the current time to the second in yyyy-MM-dd_HH-mm-ss form, so two shares in
		// the same second write to the same path.
		final String imgPath = Tool.getCacheDirPath(this) + "/" + sdf.format(new Date()) + ".jpg";
		//延时执行
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				//视图转换为图片
				ShareHelper share = new ShareHelper();
				Bitmap bmp = share.captureWebView(webView);
				if(bmp == null){
					Toast.makeText(ShareNoteActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
					findViewById(R.id.btn_img).setEnabled(true);
					findViewById(R.id.imgSaveImg).setEnabled(true);
					return;
				}
				try
				{
					FileOutputStream fos = new FileOutputStream(imgPath);
					// Quality 100 keeps full JPEG quality, which makes long notes give large
					// files.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					//检测文件大小
					File f = new File(imgPath);
					if(f.exists()){
						// Integer division to KB: 819,200 bytes gives 800 and no warning, while
						// 820,224 gives 801 and shows the long-image warning. The share goes ahead
						// in both cases.
						long size = f.length() / 1024;
						if(size > 800)
							Toast.makeText(ShareNoteActivity.this, getString(R.string.shareLongImgMsg), Toast.LENGTH_LONG).show();
					}
					//分享
					new ShareHelper().shareImage(ShareNoteActivity.this, shareTitle, imgPath);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(ShareNoteActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
				}finally{
					bmp.recycle();
				}
				// Runs after success or failure, because the catch does not return.
				finish();
			}
		}, 300);
		
	}
	
	//分享PDF
	public final void sharePdf(){
		// The button is enabled again as soon as generatePdf returns, whether or not the layout
		// and write callbacks have run.
		findViewById(R.id.btn_pdf).setEnabled(false);
		Toast.makeText(ShareNoteActivity.this, getString(R.string.beginDo), Toast.LENGTH_LONG).show();
		Tool tool = new Tool();
		// An empty name from getFileName is replaced by the current milliseconds.
		String fileName = tool.getFileName(shareTitle);
		if(fileName.length() < 1)
			fileName = String.valueOf(System.currentTimeMillis());
		//生成PDF文件
		generatePdf(fileName);
		findViewById(R.id.btn_pdf).setEnabled(true);
	}
	
	//生成PDF文件
	public final void generatePdf(String fileName) {		
		// The PDF goes in the app cache directory under the cleaned title, for example
		// <cache>/Note.pdf.
		pdfPath = String.format("%s/%s.pdf", Tool.getCacheDirPath(this), fileName);
		try {
			//文件
			final File file = new File(pdfPath);
			// Deleting any old file first means stale content from an earlier export is not kept.
			if (file.exists())
				file.delete();
			file.createNewFile();

			// Opened read-write and kept in a field, because writePdfFile hands it to onWrite
			// later.
			pdfDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
			//尺寸
			PrintAttributes printAttrs = new PrintAttributes.Builder()
					.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
					.setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 300, 300))
					.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
					.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
					.build();
			// Asks onWrite for every page.
			pageRanges = new PageRange[] { PageRange.ALL_PAGES };
			//主体内容创建布局适配器
			documentAdapter = webView.createPrintDocumentAdapter(fileName);
			// onStart is called before onLayout, in the order the print adapter lifecycle expects.
			documentAdapter.onStart();
			//创建PDF布局
			documentAdapter.onLayout(printAttrs, printAttrs, new CancellationSignal(),
					createLayoutResultCallback(new InvocationHandler()
			{
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws IOException
				{
					// Only onLayoutFinished moves on to writing. Any other callback method, such
					// as a failure or cancel, shows the export-failed toast, and the PDF is not
					// written.
					if (method.getName().equals("onLayoutFinished"))
						writePdfFile();
					else
						Toast.makeText(ShareNoteActivity.this,
                            getString(R.string.outFail), Toast.LENGTH_SHORT).show();
					return null;
				}
			}), new Bundle());
		} catch (IOException ex) {
			// An IOException here is only printed; the user gets no toast.
			ex.printStackTrace();
		}
	}
	
	//写PDF文件
	public final void writePdfFile() throws IOException
	{
		// Same proxy pattern as the layout step: only onWriteFinished counts as success.
		InvocationHandler invocationHandler = new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("onWriteFinished"))
				{
					// Takes the part after the last slash, so <cache>/Note.pdf gives Note.pdf.
					String fileName = pdfPath.substring(pdfPath.lastIndexOf('/') + 1);
					ShareHelper share = new ShareHelper();
					share.sharePdf(ShareNoteActivity.this, fileName, pdfPath);
					finish();
				}
				else
					Toast.makeText(ShareNoteActivity.this,
                            getString(R.string.outFail), Toast.LENGTH_SHORT).show();
				return null;
			}
		};
		PrintDocumentAdapter.WriteResultCallback writeResultCallback = createWriteResultCallback(invocationHandler);
		// Uses the page ranges, descriptor and adapter that generatePdf stored.
		documentAdapter.onWrite(pageRanges, pdfDescriptor, new CancellationSignal(), writeResultCallback);
	}
	
	//分享文本
	public final void shareText(){
		hideBgPanel();
		findViewById(R.id.btn_text).setEnabled(false);
		// Many notes go out as one plain-text chooser share, the HTML being turned to text by
		// Tool.html2Text; a single note is re-read and handed to ShareHelper.shareNote.
		if(isMany){
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
			intent.putExtra(Intent.EXTRA_TEXT, new Tool().html2Text(buildBodyHtml()));
			intent = Intent.createChooser(intent, getString(R.string.shareActivityTitle));
			startActivity(intent);
		}else{
			Note note = NoteSys.getNote(noteId);
			if(note == null){
				finish();
				return;
			}
			ShareHelper share = new ShareHelper();
			share.shareNote(ShareNoteActivity.this, note);
		}
		// Closes the activity after either branch.
		finish();
	}
	
	//生成BODY
	public final String buildBodyHtml(){
		// The same page markup as loadHtml without the stylesheet and script head, used only as
		// text input.
		String body = "<body style='height:100%'><div id='divBody' style='padding:30px 30px 60px 30px;height:100%;'>" +
				  "<p style='text-align:"+(alignCenter ? "center" : "left")+";margin:15px 0px 40px 0px;font-size:18px;border-bottom:0px solid;'>"+shareTitle+"</p>"+
				  "<div style='min-height:300px;font-size:16px;word-break:break-all;text-align:justify;'>"+shareBody+"</div>"+
				  "<div style='float:left;width:100%;font-size:12px;text-align:right;padding:40px 0px 30px 0px;'>"+getString(R.string.app_name)+"</div>"+	
				  "</div></body>";
		return body;
	}
	
	/**
	 * The SDK's print result callbacks have constructors hidden from the public API, so an
	 * instance is built through CallbackProxyBuilder, which routes each callback method to the
	 * given handler.
	 */
	public static PrintDocumentAdapter.LayoutResultCallback createLayoutResultCallback(InvocationHandler invocationHandler) throws IOException
	{
		return (PrintDocumentAdapter.LayoutResultCallback) CallbackProxyBuilder.forClass(PrintDocumentAdapter.LayoutResultCallback.class)
				.handler(invocationHandler)
				.build();
	}
	
	/**
	 * Builds the write-result counterpart in the same way, for writePdfFile.
	 */
	public static PrintDocumentAdapter.WriteResultCallback createWriteResultCallback(InvocationHandler invocationHandler) throws IOException
	{
		return (PrintDocumentAdapter.WriteResultCallback) CallbackProxyBuilder.forClass(PrintDocumentAdapter.WriteResultCallback.class)
				.handler(invocationHandler)
				.build();
	}
}
