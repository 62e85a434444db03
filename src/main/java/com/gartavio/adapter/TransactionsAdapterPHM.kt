/*
 * Shows token transfer records in a RecyclerView, styling each row as sent or received relative to
 * the wallet address passed in. The list comes from the constructor or from updateTransactions,
 * which keeps only records of one contract address and redraws all rows. onBindViewHolder fills
 * one row's texts and icon, formats the raw amount and the Unix timestamp, and makes the row open
 * a web page for its hash through an ACTION_VIEW intent.
 */
package com.gartavio.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.gartavio.R
import com.gartavio.models.TransactionItem

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The constructor list is shown unfiltered; only updateTransactions applies the contract filter.
 */
class TransactionsAdapterPHM(private var transactions: List<TransactionItem>, val context:Context, var address:String) :
    RecyclerView.Adapter<TransactionsAdapterPHM.ViewHolder>() {


    /**
     * Replaces the whole list with the transfers of the PHM contract and redraws every row; no
     * per-item change set is computed.
     */
    fun updateTransactions(transactions: List<TransactionItem>) {
        // Exact, case-sensitive match on contractAddress, so the same address in different letter
        // case is dropped.
        this.transactions = transactions.filter { it.contractAddress == "0xbbd227e805b90b8fe8f4c01a3f4e48bdae0599af" }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transaction, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return transactions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val transaction = transactions[position]

        with(holder.itemView) {

         // Exact string equality: a record whose from differs from address, even only in letter
         // case, is shown as received.
         if(address==transaction.from){
             findViewById<TextView>(R.id.text_amount_title).setText(context.getString(R.string.amount_sent))
             findViewById<TextView>(R.id.text_wallet).setText(String.format(context.getString(R.string.to), transaction.to))
             // An empty value leaves the amount text and color of this view unchanged.
             if(transaction.value.isNotEmpty()){
                 findViewById<TextView>(R.id.text_amount).setText(String.format(context.getString(R.string.minus_phm), getFormattedAmount(transaction.value)))
                 findViewById<TextView>(R.id.text_amount).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
             }
             findViewById<ImageView>(R.id.image_icon).setImageResource(R.drawable.arrowout)
         }else {
             findViewById<TextView>(R.id.text_amount_title).setText(context.getString(R.string.amount_received))
             findViewById<TextView>(R.id.text_wallet).setText(String.format(context.getString(R.string.from), transaction.from))
             if(transaction.value.isNotEmpty()){
                 findViewById<TextView>(R.id.text_amount).setText(String.format(context.getString(R.string.plus_phm), getFormattedAmount(transaction.value)))
                 findViewById<TextView>(R.id.text_amount).setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
             }
             findViewById<ImageView>(R.id.image_icon).setImageResource(R.drawable.arrowin)
         }

           if(transaction.timeStamp.isNotEmpty()) {

                // hh with a gives a 12-hour clock with an AM/PM marker, shown in the device's
                // default time zone.
                val formatter = SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US)
                val calendar = Calendar.getInstance(Locale.ENGLISH)
                // timeStamp holds Unix seconds, so 1600000000 becomes 1600000000000 ms; a
                // non-numeric string throws NumberFormatException.
                calendar.timeInMillis = transaction.timeStamp.toLong()*1000

                val timeString = formatter.format(calendar.time)
                findViewById<TextView>(R.id.text_date).setText(timeString)
            }
            findViewById<TextView>(R.id.text_hash).setText(String.format(context.getString(R.string.transaction_hash), transaction.hash))

            // The lambda captures this row's transaction, so each rebind replaces the hash it
            // opens.
            setOnClickListener {
                val url = "https://etherscan.io/tx/"+transaction.hash
                val i = Intent(Intent.ACTION_VIEW)
                i.setData(Uri.parse(url))
                val extras = Bundle()
                extras.putBoolean("new_window", true)
                i.putExtras(extras)
                context.startActivity(i)
            }
        }
    }

    // Places the decimal point two digits from the end of the raw amount
    private fun getFormattedAmount(amount:String): CharSequence {

        var displayAmount = StringBuilder(amount)

        // Worked cases: 5 goes through the zero_point_zero_value format string, 56 becomes 0.56,
        // and 1234 becomes 12.34; a non-numeric amount throws NumberFormatException.
        if(amount.toDouble()<10.0)
            displayAmount = StringBuilder(String.format(context.getString(R.string.zero_point_zero_value),amount))
        else
        if(amount.toDouble()<100.0)
            displayAmount.insert(displayAmount.length-2,"0.")
        else
            displayAmount.insert(displayAmount.length-2,".")

        return displayAmount
    }

    /**
     * Caches no child views, so onBindViewHolder looks each one up with findViewById on every
     * bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
