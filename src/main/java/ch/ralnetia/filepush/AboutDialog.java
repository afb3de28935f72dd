/*
 * Builds the about box as an AlertDialog.Builder subclass. The constructor sets the title and
 * launcher icon, reads the installed version name, and stacks a version line, description, FAQ
 * link, contact mail link and four translation credit lines in a vertical LinearLayout that
 * becomes the dialog's view. Nothing appears until the caller calls create() or show() on the
 * builder, and the only button closes the dialog.
 */
package ch.ralnetia.filepush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutDialog extends AlertDialog.Builder {

	public AboutDialog(Context context) {
		super(context);
		this.setTitle(context.getString(R.string.txt_about));
		// get the package info to read the current version number
		PackageInfo pInfo = null;
		try {
			// The package name comes from the context, so the lookup targets the installed app
			// itself.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		// Only the version value comes from the package; the "Version:" label is a fixed string,
		// unlike the other texts, which come from resources.
		String text = String.format("Version: %s", version);

		// create the different TextViews needed for the AboutDialog
		TextView versionText = new TextView(context);
		versionText.setText(text);
		versionText.setPadding(5, 5, 5, 5);

		TextView aboutText = new TextView(context);
		aboutText.setText(context.getString(R.string.txt_aboutText));
		aboutText.setPadding(5, 5, 5, 5);

		// One params object is shared by both text views, so changing it later would affect both.
		ViewGroup.LayoutParams textOutLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		aboutText.setLayoutParams(textOutLayoutParams);
		versionText.setLayoutParams(textOutLayoutParams);

		TextView emaillink = new TextView(context);
		// Html.fromHtml turns the anchor into a link span whose mailto target prefills the subject
		// line; the visible text is the localized contact string.
		emaillink.setText(Html.fromHtml(
				"<a href=\"mailto:support@app.example?subject=FilePush: \">" +
						context.getString(R.string.txt_contact)
						+ "</a> "));
		// LinkMovementMethod makes the span react to taps; without it the link is drawn but does
		// nothing.
		emaillink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView faqlink = new TextView(context);
		faqlink.setText(Html.fromHtml(
				"<a href=\"http://app.example/filepush/faq.html\">FAQ</a> "));
		faqlink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView creditsHUN = new TextView(context);
		creditsHUN.setText(context.getString(R.string.txt_translation_credit));
		TextView creditsSP = new TextView(context);
		creditsSP.setText(context.getString(R.string.txt_translation_credit2));
		TextView creditsPT = new TextView(context);
		creditsPT.setText(context.getString(R.string.txt_translation_credit3));
		TextView creditsHE = new TextView(context);
		creditsHE.setText(context.getString(R.string.txt_translation_credit4));

		// change color depending on android version
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			versionText.setTextColor(Color.WHITE);
			aboutText.setTextColor(Color.WHITE);
			creditsHUN.setTextColor(Color.WHITE);
			creditsSP.setTextColor(Color.WHITE);
			creditsPT.setTextColor(Color.WHITE);
			creditsHE.setTextColor(Color.WHITE);
		}
		else {
			versionText.setTextColor(Color.BLACK);
			aboutText.setTextColor(Color.BLACK);
			creditsHUN.setTextColor(Color.BLACK);
			creditsSP.setTextColor(Color.BLACK);
			creditsPT.setTextColor(Color.BLACK);
			creditsHE.setTextColor(Color.BLACK);
		}

		// setPadding takes pixels, so every row gets the same 5 px inset as the version and about
		// text.
		emaillink.setPadding(5, 5, 5, 5);
		faqlink.setPadding(5, 5, 5, 5);
		creditsHUN.setPadding(5, 5, 5, 5);
		creditsSP.setPadding(5, 5, 5, 5);
		creditsPT.setPadding(5, 5, 5, 5);
		creditsHE.setPadding(5, 5, 5, 5);

		this.setIcon(R.drawable.ic_launcher);
		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		// Views are added in display order, top to bottom.
		dialogLayout.addView(versionText);
		dialogLayout.addView(aboutText);
		dialogLayout.addView(faqlink);
		dialogLayout.addView(emaillink);
		dialogLayout.addView(creditsHUN);
		dialogLayout.addView(creditsSP);
		dialogLayout.addView(creditsPT);
		dialogLayout.addView(creditsHE);
		this.setView(dialogLayout);

		// The listener is empty; tapping OK closes the dialog through AlertDialog's own button
		// handling.
		this.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// do nothing
			}
		});
	}
}
