/*
 * Entry screen that forwards an existing wallet to PinActivity, or lets the user create or import
 * one after ticking the terms checkbox. Create derives one key pair from a random UUID through a
 * BIP39 seed and a BIP32 path. It stores the AES-encrypted private key hex under "two" and opens
 * PinActivity with the new address and screen "start". Import opens ImportActivity. The Web3j
 * client built in onCreate is shut down once a wallet is saved.
 */
package com.gartavio.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.gartavio.R
import com.gartavio.service.AESUtils

import io.jaldazo.kit.customview.ScaleButton
import io.jaldazo.kit.extension.isNetworkAvailable

import java.util.UUID

import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.MnemonicUtils
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Numeric

class StartActivity : AppCompatActivity() {
    private var sharedPref: SharedPreferences? = null
    /**
     * Built from the node_url string resource in onCreate and shut down in createTheWallet, so
     * onCreate must run before the create button can.
     */
    private var web3: Web3j? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_import)

        try{
            supportActionBar!!.hide()
        }
        catch (e: NullPointerException){}

        sharedPref = this.getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)
        web3 = Web3j.build(HttpService(getString(R.string.node_url)))

        // A wallet counts as existing only if "one" is present and not the literal "none". In that
        // case PinActivity gets screen "return" and the string "null" as address, and this
        // activity finishes. The listeners below are still attached, because onCreate continues
        // past this block.
        if (sharedPref!!.contains("one")){
            if (sharedPref!!.getString("one","none") != "none"){
                val i = Intent(this, PinActivity::class.java)
                i.putExtra("screen","return")
                i.putExtra("address", "null")
                startActivity(i)
                finish()
            }
        }

        findViewById<TextView>(R.id.text_tos).setOnClickListener {
            val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
            builder.setTitle("Terms of service?")

            val message: String = """LEGAL DISCLAIMER

1. Risks related to the use of PHT Wallet

Examplesoft will not be responsible for any losses, damages or claims arising from events falling within the scope of the following categories:

(1) Mistakes made by the user of any cryptocurrency-related software or service, e.g., forgotten pins, payments sent to wrong coin addresses, accidental deletion of wallets, and/or forgetting to back up private keys.

(2) Software problems of the wallet and/or any cryptocurrency-related software service, e.g., corrupted wallet file, incorrectly constructed transactions, unsafe cryptographic libraries, malware affecting the wallet and/or any cryptocurrency-related software or service.

(3) Technical failures in the hardware of the user of any cryptocurrency-related software service, e.g., data loss due to a faulty or damaged storage device.

(4) Security problems experienced by the user of any cryptocurrency-related software service, e.g., unauthorized access to users' wallets and/or accounts.

(5) Actions or inactions of third parties and/or events experienced by third parties, e.g., the bankruptcy of service providers, information security attacks on service providers, and fraud conducted by third parties.

2. Compliance with tax obligations

The users of the wallet are solely responsible to determinate what, if any, taxes apply to their crypto-currency transactions. The owners of, or contributors to, the wallet are NOT responsible for determining the taxes that apply to cryptocurrency transactions.

3. No Warranties

The wallet is provided on an "as is" basis without any warranties of any kind regarding the wallet and/or any content, data, materials and/or services provided on the wallet.

4. Wallet Data Security

The owners of, or contributors to, the wallet do not retain access at any time of the pin code, as well as the private keys entered or created by the cryptocurrency-related software. Instead, the information is encrypted and stored on the devices' storage with a well-known recommended method, Advanced Encryption Standard (AES). AES uses substitution–permutation network to encrypt users data with a key. Using this approach, it replaces bytes from one table with the bytes from another, and as such creates permutations of data. 

5. Limitation of liability

Unless otherwise required by law, in no event shall the owners of, or contributors to, the wallet be liable for any damages of any kind, including, but not limited to, loss of profits, or loss of data arising out of or in any way connected with the use of the wallet. In no way are the owners of, or contributors to, the wallet responsible for the actions, decisions, or other behaviour taken or not taken by users in reliance upon the wallet.

6. Arbitration

The user of the wallet agrees to arbitrate any dispute arising from or in connection with the wallet or this disclaimer, except for disputes related to copyrights, logos, trademarks, trade names, trade secrets or patents.

7. Last amendment

This disclaimer was amended for the last time on May 1st, 2020"""

            builder.setMessage(message)

            // The empty handler means OK only dismisses the dialog.
            builder.setPositiveButton(android.R.string.yes) { _, _ -> }
            builder.show()
        }

        findViewById<ScaleButton>(R.id.button_create).setOnClickListener {
            val check = findViewById<CheckBox>(R.id.check_text2)
            if (check.isChecked) {
                // Creation runs only when isNetworkAvailable() reports true. The create button is
                // disabled and the progress bar shown before createTheWallet runs on this thread.
                if (isNetworkAvailable()) {
                    findViewById<ScaleButton>(R.id.button_create).isEnabled = false
                    findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.VISIBLE
                    createTheWallet()
                }
                else{
                    val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                    builder.setTitle("Internet Required")
                    builder.setMessage("The app requires connection to internet to create a new wallet.")
                    builder.setPositiveButton(R.string.ok) { _, _ -> }
                    // Not cancelable, so Back or an outside tap does not close it; only OK does.
                    builder.setCancelable(false)
                    builder.show()
                }
            }
            else{
                Toast.makeText(this, "Check the box before creating a wallet!", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<ScaleButton>(R.id.button_import_now).setOnClickListener {
            val check = findViewById<CheckBox>(R.id.check_text2)
            // Import is gated by the same checkbox as create but needs no network check here.
            if (check.isChecked) {
                val i = Intent(this, ImportActivity::class.java)
                startActivity(i)
                finish()
            }
            else{
                Toast.makeText(this, "Check the box before importing a wallet!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun createTheWallet(){
        // The UUID text (36 characters with hyphens) is used as the mnemonic string itself, not
        // turned into words. generateSeed runs it with the fixed passphrase through BIP39 PBKDF2
        // to a 64-byte seed, so the same UUID always gives the same wallet.
        val initialEntropy = UUID.randomUUID().toString()
            val seed = MnemonicUtils.generateSeed(initialEntropy, "phtwalletpass")
            // The BIP32 root key pair from that seed; every level of the path below is derived
            // from it.
            val masterKeyPair = Bip32ECKeyPair.generateKeyPair(seed)
            // Derivation path m/44'/60'/0'/0/0
            val path = intArrayOf(44 or Bip32ECKeyPair.HARDENED_BIT, 60 or Bip32ECKeyPair.HARDENED_BIT, 0 or Bip32ECKeyPair.HARDENED_BIT, 0, 0)
            val derivedKeyPair = Bip32ECKeyPair.deriveKeyPair(masterKeyPair, path)
            // Credentials pairs the derived key pair with the address computed from its public
            // key.
            val credentials = Credentials.create(derivedKeyPair)

            try{
                // The address goes to PinActivity as plain text; only the private key is encrypted
                // before storing.
                val myAddress = credentials.address.toString()
                // Padded to 64 hex digits, so a key whose top byte is zero keeps its leading zeros.
                // PrivateActivity shows exactly this string after decryption.
                val ecKey = Numeric.toHexStringNoPrefixZeroPadded(credentials.ecKeyPair.privateKey, 64)

                val editor = sharedPref!!.edit()
                editor.putString("two", AESUtils.encrypt(ecKey))
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the value, so a later read in this process sees it.
                editor.apply()

                val i = Intent(this, PinActivity::class.java)
                i.putExtra("address",myAddress)
                i.putExtra("screen","start")
                startActivity(i)
                // The client is shut down only after the encrypted key is saved and PinActivity is
                // started; then this screen closes.
                web3!!.shutdown()
                finish()
            }
            catch (e: Exception){ }
    }
}
