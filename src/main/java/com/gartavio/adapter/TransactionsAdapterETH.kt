/*
 * Shows a list of Ethereum transactions in a RecyclerView, styling each row according to whether
 * the adapter's wallet address sent or received it. The caller supplies the list and `address`,
 * and `updateTransactions` swaps in a new list. `onBindViewHolder` converts wei strings to ETH,
 * fills the `item_transaction` views, formats the Unix timestamp and makes each row open the
 * transaction on etherscan.io.
 */
package com.gartavio.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.gartavio.R
import com.gartavio.models.TransactionItem
import kotlinx.android.synthetic.main.item_transaction.view.*
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TransactionsAdapterETH(private var transactions: List<TransactionItem>, val context: Context, var address : String) :
    RecyclerView.Adapter<TransactionsAdapterETH.ViewHolder>() {

    /**
     * Replaces the whole list and redraws every row with `notifyDataSetChanged`, so no per-item
     * change animations run.
     */
    fun updateTransactions(transactions : List<TransactionItem>){
        this.transactions = transactions
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transaction, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = transactions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = transactions[position]
        with(holder.itemView) {
            // Direction is an exact, case-sensitive string match of `address` against `item.from`;
            // any other sender, including one that differs only in letter case, is shown as
            // incoming.
            if (address == item.from) { //Outgoing
                // Outgoing rows whose `input` is anything other than "0x" show only the fee paid,
                // not the value sent.
                if(item.input != "0x") //Ethereum fee
                {
                    text_amount_title.text = context.getString(R.string.transaction_fee) //Transaction fee

                    text_wallet.text = context.getString(R.string.sent_pht)

                    if (item.value.length > 0) {
                        val weiPerEther = 1000000000000000000
                        // Fee is gasPrice × gasUsed in ETH, e.g. gasPrice 20000000000 wei gives
                        // 2.0E-8 ETH per gas, times 21000 gas gives 0.00042 ETH; the check above
                        // tests `value`, not the gas fields.
                        val feeInEth = (item.gasPrice.toDouble() / weiPerEther.toDouble()) * item.gasUsed.toDouble()
                        text_amount.text = String.format(context.getString(R.string.minus_eth_transaction), feeInEth)
                        text_amount.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    }

                    image_icon.setImageResource(R.drawable.arrowout) //Set Outgoing image
                }
                else { //Transfer ETH
                    text_amount_title.text = context.getString(R.string.amount_sent) //Amount sent

                    text_wallet.text = String.format(context.getString(R.string.to), item.to)

                    if (item.value.length > 0) {
                        val weiPerEther = 1000000000000000000
                        val valueInEth = item.value.toDouble() / weiPerEther.toDouble()

                        // `Double.toString` switches to scientific notation for small amounts,
                        // e.g. 500000000000000 wei gives "5.0E-4". `DecimalFormat("#")` has no
                        // minimum integer digits, so it yields ".0005", and the prepended "0"
                        // makes it "0.0005", capped at 8 fraction digits.
                        if (valueInEth.toString().contains("E")) {
                            val df = DecimalFormat("#")
                            df.maximumFractionDigits = 8
                            text_amount.text = String.format(context.getString(R.string.minus_eth),
                                "0" + df.format(valueInEth)
                            )
                        }
                        else {
                            text_amount.text = String.format(context.getString(R.string.minus_eth), valueInEth.toString())
                        }

                        text_amount.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    }

                    image_icon.setImageResource(R.drawable.arrowout) //Set Outgoing image
                }
            } else { //Incoming transaction
                text_amount_title.text = context.getString(R.string.amount_received) //Amount received

                text_wallet.text = String.format(context.getString(R.string.from), item.from)

                if (item.value.length > 0) {
                    val weiPerEther = 1000000000000000000
                    val valueInEth = item.value.toDouble() / weiPerEther.toDouble()

                    if (valueInEth.toString().contains("E")) {
                        val df = DecimalFormat("#")
                        df.maximumFractionDigits = 8
                        text_amount.text = String.format(context.getString(R.string.plus_eth),
                            "0" + df.format(valueInEth)
                        )
                    }
                    else {
                        text_amount.text = String.format(context.getString(R.string.plus_eth), valueInEth.toString())
                    }

                    text_amount.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
                }

                image_icon.setImageResource(R.drawable.arrowin)
            }
            // An empty timestamp skips this block, so `text_date` is left unchanged for that row.
            if (item.timeStamp.length > 0) {
                val formatter = SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US)
                val calendar = Calendar.getInstance(Locale.ENGLISH)
                // The timestamp is in seconds and is multiplied by 1000 for milliseconds; the "hh
                // … a" pattern gives a 12-hour clock with AM/PM.
                calendar.timeInMillis = item.timeStamp.toLong() * 1000
                val date = formatter.format(calendar.time)
                text_date.text = date
            }
            text_hash.text = String.format(context.getString(R.string.transaction_hash), item.hash)

            // The listener is reset on each bind, so it always opens the hash of the item
            // currently bound to this row, with a "new_window" extra added to the VIEW intent.
            setOnClickListener {
                val intentWeb = Intent(Intent.ACTION_VIEW, Uri.parse("https://etherscan.io/tx/" + item.hash))
                val b = Bundle()
                b.putBoolean("new_window", true)
                intentWeb.putExtras(b)

                holder.itemView.context.startActivity(intentWeb)
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
