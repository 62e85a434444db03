package com.gartavio.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.gartavio.R
import io.jaldazo.kit.customview.ScaleButton
import io.jaldazo.kit.extension.shrinkOnTouch

/**
 * Screen of app information and outbound links. In onCreate each view is wired to open a web page,
 * another activity, another app, an email draft or the terms dialog, and most actions can be
 * reached from both an icon and its text label.
 */
@Suppress("DEPRECATION")
class InfoActivity : AppCompatActivity() {
	private lateinit var sharedPref: SharedPreferences

	/**
	 * Setting text built in code with String.format triggers the SetTextI18n lint, and this
	 * annotation silences it for the whole of onCreate.
	 */
	@SuppressLint("SetTextI18n")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The layout must be set before any findViewById below; otherwise the lookups find nothing
		// and the first use of a view throws.
		setContentView(R.layout.activity_info)
		//Hide the action bar
		try {
			// supportActionBar is null when the theme has no action bar, so the !! throws
			// NullPointerException, and the empty catch swallows it so the screen still opens.
			this.supportActionBar!!.hide()
		} catch (e: NullPointerException) {
		}

		sharedPref = this.getSharedPreferences(
				"com.phmwallet.prefs", Context.MODE_PRIVATE)
		val version = findViewById<TextView>(R.id.text_version)
		// The version string resource holds a format placeholder that receives the fixed text
		// "1.2", not a value read from the package, so it must be edited here when the version
		// changes.
		version.text = String.format(getString(R.string.version), "1.2")

		val close = findViewById<ScaleButton>(R.id.button_close)
		// finish() closes only this screen and returns to whichever activity launched it.
		close.setOnClickListener { finish() }

		// This label opens the explorer's home page, whereas button_etherscan and text_escan
		// further down open the page for one specific address.
		val etherscanText = findViewById<TextView>(R.id.text_etherscan)
		etherscanText.setOnClickListener {
			val uri = Uri.parse("https://etherscan.io/")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			val b = Bundle()
			// A boolean "new_window" extra travels in the intent's extras; only a receiving app
			// that reads this key acts on it.
			b.putBoolean("new_window", true)
			intent.putExtras(b)
			etherscanText.context?.startActivity(intent)
		}

		val termsBtn = findViewById<ImageButton>(R.id.button_terms)
		// The icon and its label both get the kit's touch effect and call the same showTerms, and
		// the same pairing repeats for support, site, address, rate, more and the partner app
		// below, so each pair stays in step.
		termsBtn.shrinkOnTouch()
		termsBtn.setOnClickListener { showTerms() }

		val termsText = findViewById<TextView>(R.id.text_terms)
		termsText.shrinkOnTouch()
		termsText.setOnClickListener { showTerms() }

		val supportBtn = findViewById<ImageButton>(R.id.button_support)
		supportBtn.shrinkOnTouch()
		supportBtn.setOnClickListener { composeEmail() }

		val supportText = findViewById<TextView>(R.id.text_support)
		supportText.shrinkOnTouch()
		supportText.setOnClickListener { composeEmail() }

		val siteBtn = findViewById<ImageButton>(R.id.button_site)
		siteBtn.shrinkOnTouch()
		// The site icon and site label each hold their own copy of the URI, so both must change
		// together or the two views will open different pages.
		siteBtn.setOnClickListener {
			val uri = Uri.parse("https://walletco.example")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val siteText = findViewById<TextView>(R.id.text_site)
		siteText.shrinkOnTouch()
		siteText.setOnClickListener {
			val uri = Uri.parse("https://walletco.example")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}
		val etherscanBtn = findViewById<ImageButton>(R.id.button_etherscan)
		etherscanBtn.shrinkOnTouch()
		etherscanBtn.setOnClickListener {
			// The wallet address is read from the launching intent on each click
			val address = this@InfoActivity.intent!!.getStringExtra("address")!!
			// String.format fills the etherscan_link resource's placeholder with the address, so
			// the resource needs one string placeholder; a placeholder left without an argument
			// makes format throw MissingFormatArgumentException.
			val uri = Uri.parse(String.format(getString(R.string.etherscan_link), address))
			val intent = Intent(Intent.ACTION_VIEW, uri)
			val b = Bundle()
			b.putBoolean("new_window", true)
			intent.putExtras(b)
			etherscanBtn.context?.startActivity(intent)
		}

		val etherscanTxt = findViewById<TextView>(R.id.text_escan)
		etherscanTxt.shrinkOnTouch()
		etherscanTxt.setOnClickListener {
			// This duplicates the button handler above, so the extra key and link format must be
			// kept identical in both.
			val address = this@InfoActivity.intent!!.getStringExtra("address")!!
			val uri = Uri.parse(String.format(getString(R.string.etherscan_link), address))
			val intent = Intent(Intent.ACTION_VIEW, uri)
			val b = Bundle()
			b.putBoolean("new_window", true)
			intent.putExtras(b)
			etherscanTxt.context?.startActivity(intent)
		}

		val rateBtn = findViewById<ImageButton>(R.id.button_rate)
		rateBtn.shrinkOnTouch()
		rateBtn.setOnClickListener {
			// The store details link uses this app's own package id, which must match the
			// application id for the rate action to reach the right listing.
			val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.gartavio")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}
		val rateText = findViewById<TextView>(R.id.text_rate)
		rateText.shrinkOnTouch()
		rateText.setOnClickListener {
			val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.gartavio")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}
		val moreBtn = findViewById<ImageButton>(R.id.button_more)
		moreBtn.shrinkOnTouch()
		moreBtn.setOnClickListener {
			// Inside the click lambda, this still refers to the activity, so MoreActivity opens on
			// top of this screen and Back returns here.
			val intent = Intent(this, MoreActivity::class.java)
			startActivity(intent)
		}
		val moreText = findViewById<TextView>(R.id.text_more)
		moreText.shrinkOnTouch()
		moreText.setOnClickListener {
			val intent = Intent(this, MoreActivity::class.java)
			startActivity(intent)
		}

		// Each social icon sends a fixed web address with ACTION_VIEW, and the system picks the
		// handling app: the service's own app if it claims the link, otherwise a browser.
		val facebookImg = findViewById<ImageView>(R.id.img_facebook)
		facebookImg.shrinkOnTouch()
		facebookImg.setOnClickListener {
			val uri = Uri.parse("https://www.facebook.com/walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val twitterImg = findViewById<ImageView>(R.id.img_twitter)
		twitterImg.shrinkOnTouch()
		twitterImg.setOnClickListener {
			val uri = Uri.parse("https://twitter.com/walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val instagramImg = findViewById<ImageView>(R.id.img_instagram)
		instagramImg.shrinkOnTouch()
		instagramImg.setOnClickListener {
			val uri = Uri.parse("https://www.instagram.com/walletco/")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val redditImg = findViewById<ImageView>(R.id.img_reddit)
		redditImg.shrinkOnTouch()
		redditImg.setOnClickListener {
			val uri = Uri.parse("https://www.reddit.com/r/walletco/")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val discordImg = findViewById<ImageView>(R.id.img_discord)
		discordImg.shrinkOnTouch()
		discordImg.setOnClickListener {
			val uri = Uri.parse("https://discord.gg/walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val telegramImg = findViewById<ImageView>(R.id.img_telegram)
		telegramImg.shrinkOnTouch()
		telegramImg.setOnClickListener {
			val uri = Uri.parse("https://t.me/walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val linkedinImg = findViewById<ImageView>(R.id.img_linkedin)
		linkedinImg.shrinkOnTouch()
		linkedinImg.setOnClickListener {
			val uri = Uri.parse("https://www.linkedin.com/company/walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val youtubeImg = findViewById<ImageView>(R.id.img_youtube)
		youtubeImg.shrinkOnTouch()
		youtubeImg.setOnClickListener {
			val uri = Uri.parse("https://www.youtube.com/walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val bitcointalkImg = findViewById<ImageView>(R.id.img_bitcointalk)
		bitcointalkImg.shrinkOnTouch()
		bitcointalkImg.setOnClickListener {
			val uri = Uri.parse("https://bitcointalk.org/index.php?topic=1234567")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val steemitImg = findViewById<ImageView>(R.id.img_steemit)
		steemitImg.shrinkOnTouch()
		steemitImg.setOnClickListener {
			val uri = Uri.parse("https://steemit.com/@walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}

		val mediumImg = findViewById<ImageView>(R.id.img_medium)
		mediumImg.shrinkOnTouch()
		mediumImg.setOnClickListener {
			val uri = Uri.parse("https://medium.com/@walletco")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		}
		val probitBtn = findViewById<ImageButton>(R.id.button_probit)
		probitBtn.shrinkOnTouch()
		// Both partner views delegate to openApp, which chooses between launching the installed
		// app and showing its store page.
		probitBtn.setOnClickListener { openApp() }
		val probitText = findViewById<TextView>(R.id.text_probit)
		probitText.shrinkOnTouch()
		probitText.setOnClickListener { openApp() }
	}

	/**
	 * Starts the other app by package name, falling back to its store listing when it cannot be
	 * launched.
	 */
	private fun openApp() {
		val packageName = "com.probit.app.android2.release.global"
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, and the safe call also tolerates a null packageManager.
		var intent: Intent? = packageManager?.getLaunchIntentForPackage(packageName)

		// This only applies when a launch intent exists; the launcher category makes the start
		// look like a launch from the home screen.
		intent?.addCategory(Intent.CATEGORY_LAUNCHER)
		if (intent != null) {
			startActivity(intent)
		} else {
			// Example: with the package absent, intent is null, so a store details URL is built
			// with the package name above as its id parameter.
			intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
			startActivity(intent)
		}
	}

	/**
	 * Opens an email draft to the support address with a fixed subject, or does nothing when no
	 * app can handle it.
	 */
	private fun composeEmail() {
		val addresses = arrayOf("contact@walletco.example")
		val intent = Intent(Intent.ACTION_SENDTO)
		intent.data = Uri.parse("mailto:") // only email apps should handle this
		// EXTRA_EMAIL expects an array of recipients, which is why the single address is wrapped
		// in arrayOf.
		intent.putExtra(Intent.EXTRA_EMAIL, addresses)
		intent.putExtra(Intent.EXTRA_SUBJECT, "PHT Wallet")
		// resolveActivity returns null when no installed app handles a mailto SENDTO, so the click
		// is ignored instead of startActivity throwing ActivityNotFoundException.
		if (intent.resolveActivity(packageManager) != null) {
			startActivity(intent)
		}
	}

	/**
	 * Shows the disclaimer in a dialog; the text is written inline rather than taken from string
	 * resources, so it is not translated and any edits are made here.
	 */
	private fun showTerms() {
		// The Theme_AppCompat_Dialog style sets the dialog's look, and the positive button's empty
		// lambda needs no code because AlertDialog dismisses itself after a button click.
		AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
				.setTitle("Terms of service?")
				.setMessage("LEGAL DISCLAIMER\n" +
						"\n" +
						"1. Risks related to the use of PHT Wallet\n" +
						"\n" +
						"Walletco will not be responsible for any losses, damages or claims arising from events falling within the scope of the following categories:\n" +
						"\n" +
						"(1) Mistakes made by the user of any cryptocurrency-related software or service, e.g., forgotten pins, payments sent to wrong coin addresses, accidental deletion of wallets, and/or forgetting to back up private keys.\n" +
						"\n" +
						"(2) Software problems of the wallet and/or any cryptocurrency-related software service, e.g., corrupted wallet file, incorrectly constructed transactions, unsafe cryptographic libraries, malware affecting the wallet and/or any cryptocurrency-related software or service.\n" +
						"\n" +
						"(3) Technical failures in the hardware of the user of any cryptocurrency-related software service, e.g., data loss due to a faulty or damaged storage device.\n" +
						"\n" +
						"(4) Security problems experienced by the user of any cryptocurrency-related software service, e.g., unauthorized access to users' wallets and/or accounts.\n" +
						"\n" +
						"(5) Actions or inactions of third parties and/or events experienced by third parties, e.g., the bankruptcy of service providers, information security attacks on service providers, and fraud conducted by third parties.\n" +
						"\n" +
						"2. Compliance with tax obligations\n" +
						"\n" +
						"The users of the wallet are solely responsible to determinate what, if any, taxes apply to their crypto-currency transactions. The owners of, or contributors to, the wallet are NOT responsible for determining the taxes that apply to cryptocurrency transactions.\n" +
						"\n" +
						"3. No Warranties\n" +
						"\n" +
						"The wallet is provided on an \"as is\" basis without any warranties of any kind regarding the wallet and/or any content, data, materials and/or services provided on the wallet.\n" +
						"\n" +
						"4. Wallet Data Security\n" +
						"\n" +
						"The owners of, or contributors to, the wallet do not retain access at any time of the pin code, as well as the private keys entered or created by the cryptocurrency-related software. Instead, the information is encrypted and stored on the devices' storage with a well-known recommended method, Advanced Encryption Standard (AES). AES uses substitution–permutation network to encrypt users data with a key. Using this approach, it replaces bytes from one table with the bytes from another, and as such creates permutations of data. \n"+
					"\n" +
						"5. Limitation of liability\n" +
						"\n" +
						"Unless otherwise required by law, in no event shall the owners of, or contributors to, the wallet be liable for any damages of any kind, including, but not limited to, loss of profits, or loss of data arising out of or in any way connected with the use of the wallet. In no way are the owners of, or contributors to, the wallet responsible for the actions, decisions, or other behaviour taken or not taken by users in reliance upon the wallet.\n" +
						"\n" +
						"6. Arbitration\n" +
						"\n" +
						"The user of the wallet agrees to arbitrate any dispute arising from or in connection with the wallet or this disclaimer, except for disputes related to copyrights, logos, trademarks, trade names, trade secrets or patents.\n" +
						"\n" +
						"7. Last amendment\n" +
						"\n" +
						"This disclaimer was amended for the last time on May 1st, 2020")
				.setPositiveButton(android.R.string.yes) { _, _ -> }
				.show()
	}
}
