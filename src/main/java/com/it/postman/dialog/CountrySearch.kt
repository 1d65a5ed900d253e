/*
 * Shows a full-screen, bottom-anchored picker dialog over a list of CountryDTO items, with a
 * search box above the list. Each change to the search text goes to the inner adapter's filter,
 * which rebuilds the shown list from the untouched original and swaps it in on the UI thread.
 * Tapping a row hides the keyboard, dismisses the dialog and hands the chosen item to the listener
 * given to setOnCompleteListener. The close button only hides the keyboard and dismisses. The type
 * argument picks how each row is labelled and whether its flag shows, and a non-empty title
 * replaces the header text.
 */
package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.it.postman.R
import com.it.postman.dto.CountryDTO
import com.it.postman.util.BaseInterface

import java.util.Locale

class CountrySearch(
    context: Context,
    list: List<CountryDTO>,
    type: String = "",
    title: String = ""
) : Dialog(context, R.style.MaterialDialog), View.OnClickListener {
    /**
     * Stays null until setOnCompleteListener is called; until then a row tap still dismisses the
     * dialog but reports nothing.
     */
    private var onCompleteListener: OnCompleteListener? = null
    private var mgr: InputMethodManager? = null
    private var adapter: CountrySearchAdapter? = null
    /**
     * Read in onBindViewHolder: "address", "month" or "currency" pick reduced row labels, and
     * anything else, including the default empty string, gives the full phone-code row with a
     * flag.
     */
    private val type: String
    private val title: String

    init {

        this.type = type
        this.title = title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.country_search)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Together with setCancelable(true), the back key can cancel the dialog but a touch
        // outside it cannot.
        setCanceledOnTouchOutside(false)
        setCancelable(true)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        findViewById<TextView>(R.id.tvButton).setOnClickListener(this)
        val rvList: RecyclerView = findViewById(R.id.rvList)
        rvList.layoutManager = LinearLayoutManager(context)
        // The adapter keeps this list as its originalList, so every later search starts again from
        // the full set.
        adapter = CountrySearchAdapter(list)
        if (title.length > 0) {
            findViewById<TextView>(R.id.tvTitle).text = title
        }
        rvList.adapter = adapter
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Filter runs performFiltering off the UI thread and publishResults on it, so the
                // list shown updates shortly after each keystroke rather than inside this
                // callback.
                adapter!!.filter.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
            }
        })


    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvButton -> {
                // Closes the soft keyboard opened for etSearch along with the dialog.
                mgr!!.hideSoftInputFromWindow(findViewById<EditText>(R.id.etSearch).windowToken, 0)
                dismiss()
            }
        }
    }

    /**
     * list is what the RecyclerView shows and is replaced on every publishResults, while
     * originalList never changes after init.
     */
    inner class CountrySearchAdapter(var list: List<CountryDTO>) : RecyclerView.Adapter<ViewHolder>(), BaseInterface, Filterable {
        internal var myFilter: MyFilter
        private val originalList: List<CountryDTO>

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val itemView: View = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.country_search_list_item, viewGroup, false)
            return CustomViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val customViewHolder = viewHolder as CustomViewHolder
            // Dismisses before calling the listener, so the callback runs with the dialog already
            // closed.
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    mgr!!.hideSoftInputFromWindow(findViewById<EditText>(R.id.etSearch).windowToken, 0)
                    dismiss()
                    if (onCompleteListener != null) {
                        onCompleteListener!!.onComplete(list[position])
                    }
                }
            })
            val dto: CountryDTO = list[position]
            // Example with phoneCode "+1", name "X" and shortCode "Y": "address" shows "X",
            // "month" or "currency" shows "+1  X" with two spaces, and any other type shows "+1 X
            // (Y)" plus the flag from dto.flag.
            when (type) {
                "address" -> {
                    customViewHolder.tvName.setText(dto.name)
                    customViewHolder.ivFlag.setVisibility(View.GONE)
                }
                "month", "currency" -> {
                    customViewHolder.tvName.setText(dto.phoneCode.toString() + "  " + dto.name)
                    customViewHolder.ivFlag.setVisibility(View.GONE)
                }
                else -> {
                    customViewHolder.tvName.setText(dto.phoneCode.toString() + " " + dto.name + " (" + dto.shortCode + ")")
                    customViewHolder.ivFlag.setVisibility(View.VISIBLE)
                    customViewHolder.ivFlag.setImageResource(dto.flag)
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun getFilter(): Filter {
            return myFilter
        }

        internal inner class MyFilter : Filter() {
            /**
             * Matching is case-insensitive in the default locale, and results come in two passes
             * so that prefix matches are listed before inner matches. For example, typing "de"
             * lists names beginning with "de" first, then names that only contain "de" further in.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterString: String = constraint.toString().lowercase(Locale.getDefault())
                val results = FilterResults()

                if (filterString.length > 0) {
                    val filterList: ArrayList<CountryDTO> = ArrayList<CountryDTO>()
                    val count: Int = originalList.size
                    // Prefix matches on the name or the phone code come first
                    for (i in 0 until count) {
                        // The phone code is compared against a leading plus, so typing 44 matches
                        // a code "+44" without the user typing the plus sign.
                        if (originalList.get(i).name!!.lowercase(Locale.getDefault()).startsWith(filterString) || originalList.get(i).phoneCode!!.lowercase(Locale.getDefault()).startsWith("+" + filterString)) {
                            filterList.add(originalList.get(i))
                        }
                    }
                    // Then matches anywhere else in the name or the phone code
                    for (i in 0 until count) {
                        // Names that start with the text were added in the first pass and are
                        // skipped here; the phone code is checked only when this name branch did
                        // not add the item.
                        if (originalList.get(i).name!!.lowercase(Locale.getDefault()).contains(filterString) && !originalList.get(i).name!!.lowercase(Locale.getDefault()).startsWith(filterString)) {
                            filterList.add(originalList.get(i))
                        } else if (originalList.get(i).phoneCode!!.lowercase(Locale.getDefault()).contains(filterString) && !originalList.get(i).phoneCode!!.lowercase(Locale.getDefault()).startsWith("+" + filterString)) {
                            filterList.add(originalList.get(i))
                        }
                    }
                    // Nothing matched: show the full list
                    if (filterList.size == 0) {
                        filterList.addAll(originalList)
                    }
                    results.values = filterList
                    results.count = filterList.size
                } else {
                    // Empty search text restores the full original list.
                    results.values = originalList
                    results.count = originalList.size
                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // values is an ArrayList in both branches of performFiltering, since originalList
                // was cast to ArrayList in init.
                list = results.values as ArrayList<CountryDTO>
                notifyDataSetChanged()
            }
        }

        private inner class CustomViewHolder(view: View) : ViewHolder(view) {
            internal var ivFlag: ImageView
            internal var tvName: TextView


            init {
                ivFlag = view.findViewById<ImageView>(R.id.ivFlag)
                tvName = view.findViewById<TextView>(R.id.tvName)
            }
        }

        init {
            myFilter = MyFilter()
            // The list passed to the constructor must be an ArrayList at runtime, because this
            // cast and the one in publishResults depend on it.
            originalList = list as ArrayList<CountryDTO>
        }
    }

    fun setOnCompleteListener(onCompleteListener: OnCompleteListener) {
        this.onCompleteListener = onCompleteListener
    }

    interface OnCompleteListener {
        fun onComplete(countryDTO: CountryDTO)
    }
}
