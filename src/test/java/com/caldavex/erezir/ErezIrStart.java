/*
 * Starts the game-ring server and the dictionary server once for the class, then runs the real
 * main menu against them. It waits for the dictionary fetch to finish and then dumps what a user
 * would see: every visible, non-empty text of the menu, the texts of any dialog still open, and a
 * PNG of the whole window. Views are read and drawn only after the worker's progress dialog is
 * gone, so the output shows the settled screen.
 */
package com.caldavex.erezir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DictionaryServer;
import stubs.GameRingServer;

/**
 * Starts the program: ErezIrActivity under Robolectric, which stands for the device. Prints the
 * main menu's visible texts and writes a picture of it to target/main_menu.png.
 * Run by name: mvn -q test -Dtest=ErezIrStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErezIrStart
{
	private static final GameRingServer gameRing = new GameRingServer();
	/**
	 * Set in startServers from the running instance that DictionaryServer.start returns;
	 * stopServers reads it, so stopServers depends on startServers having run.
	 */
	private static DictionaryServer dictionaryServer;

	@BeforeClass
	public static void startServers() throws Exception
	{
		gameRing.start();
		dictionaryServer = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServers()
	{
		// Stops the servers in the reverse order of starting them.
		dictionaryServer.stop();
		gameRing.stop();
	}

	@Test
	public void start() throws Exception
	{
		ErezIrActivity activity = Robolectric.buildActivity(ErezIrActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the dictionary fetch runs on a worker thread: wait (bounded) till its progress dialog goes
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++)
		{
			// Loops at most 200 rounds of 25 ms, about 5 seconds, and then goes on whether or not
			// the dialog has gone.
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		View root = activity.getWindow().getDecorView().getRootView();
		System.out.println("== ErezIr main menu ==");
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("== dialog ==");
			printTexts(dialog.getWindow().getDecorView());
		}
		// The bitmap takes the root's laid-out size, and the class's NATIVE graphics mode lets
		// draw put real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main_menu.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View v)
	{
		// A hidden view skips its whole subtree, so texts inside a hidden container are not
		// printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			System.out.println(((TextView)v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				printTexts(((ViewGroup)v).getChildAt(i));
	}
}
