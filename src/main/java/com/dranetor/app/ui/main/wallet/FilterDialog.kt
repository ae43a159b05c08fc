/*
 * Builds a bottom-sheet filter dialog from the categories in its arguments and records what the
 * user picks. Each category is drawn as one of three kinds of row, chosen by the type of its first
 * item: a switch row, a country row that opens a picker, or a wrapping grid of tappable chips.
 * Picks live in selectedItems, keyed by category name. They are seeded from the arguments and then
 * changed by toggleItem, updateSelection and onActivityResult, each of which ends by calling
 * updateApplyButton. Apply hands the map to the nearest FilterCallback, and build must have filled
 * the arguments before onViewCreated runs.
 */
package com.dranetor.app.ui.main.wallet

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.DialogCompat
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.main.spots.CountryPickerActivity
import com.dranetor.app.util.dp
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.toFlagEmoji
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.security.InvalidParameterException

class FilterDialog : BottomSheetDialogFragment() {

    /**
     * Maps each category name to its chosen items. toggleItem and updateSelection enforce the
     * category limit when adding, but the seeding in onViewCreated and the country result in
     * onActivityResult assign whole lists directly.
     */
    private val selectedItems = HashMap<String, ArrayList<FilterItem>>()
    /**
     * Holds the generated id of the country subtitle so onActivityResult can find it and rewrite
     * its text. It stays 0 when no category has the typeOut type.
     */
    private var selectedCountryViewId = 0

    /**
     * Flips one chip: it removes the item when present, otherwise adds it only while the list is
     * below the limit. For example, with a limit of 2 and two chips already chosen, a third tap
     * changes neither the list nor the colours. The colours match those applied when chips are
     * first built.
     */
    private fun toggleItem(
        view: TextView,
        item: FilterItem,
        filter: FilterCategory
    ) {
        // This test uses FilterItem equality, so an item preselected from the arguments matches
        // its chip only if the two compare equal.
        if (selectedItems[filter.name]?.contains(item) == true) {
            selectedItems[filter.name]?.remove(item)
            view.setTextColor(Color.parseColor("#000000"))
            view.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#ececec"))
        } else {
            // getOrPut creates the list on the first pick in a category that has no entry yet.
            val filterItems = selectedItems.getOrPut(filter.name) { arrayListOf() }
            if (filterItems.size < filter.limit) {
                filterItems.add(item)
                view.setTextColor(Color.parseColor("#3db3c3"))
                view.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#e2f9fd"))
            }
        }
        updateApplyButton()
    }

    /**
     * Serves the switch rows, where only the category's first item is bound to the switch.
     */
    private fun updateSelection(
        checked: Boolean,
        item: FilterItem,
        filter: FilterCategory
    ) {
        // A checked switch adds its item within the limit below; an unchecked switch clears the
        // whole category.
        if (checked) {
            val filterItems = selectedItems.getOrPut(filter.name) { arrayListOf() }
            if (filterItems.size < filter.limit) {
                filterItems.add(item)
            }
        } else {
            selectedItems[filter.name]?.clear()
        }
        updateApplyButton()
    }

    // Disables the apply button while nothing is selected, if requested by the caller
    private fun updateApplyButton() {
        val applyButton = requireView().findViewById<Button>(R.id.apply_button)
        // When the flag is false the button is always enabled. An empty map also counts as "all
        // empty", because all() returns true on no values.
        if (requireArguments().getBoolean("disableButtonUnchanged", false) && selectedItems.values.all { it.isEmpty() }) {
            applyButton.disable()
        } else {
            applyButton.enable()
        }
    }

    /**
     * Throws InvalidParameterException when the categories list is absent, so the dialog must be
     * created through build or with equivalent arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.close_icon).setOnClickListener { dismiss() }

        val filters = arguments?.getParcelableArrayList<FilterCategory>("categories")
            ?: throw InvalidParameterException("categories parameter missing")

        // A category with no preselected list gets an empty one, so every category has an entry
        // before any row is drawn.
        filters.forEach {
            selectedItems[it.name] = arguments?.getParcelableArrayList(it.name) ?: arrayListOf()
        }

        val topFlexbox = requireView().findViewById<LinearLayout>(R.id.filter_container)

        // The layout is picked from the first item's type, so a category with an empty items list
        // makes first() throw NoSuchElementException.
        filters.forEach { filter ->
            if (filter.items.first().type == FilterType.typeIn) {
                // The switch row's label comes from the first item's text, not from the category
                // title.
                val titleTextView = TextView(requireContext()).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = 24.dp
                        rightMargin = 24.dp
                        leftToLeft = ConstraintSet.PARENT_ID
                        topToTop = ConstraintSet.PARENT_ID
                        bottomToBottom = ConstraintSet.PARENT_ID
                    }
                    isAllCaps = true
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 12f
                    id = View.generateViewId()
                    setTextColor(Color.parseColor("#5a5e60"))
                    text = filter.items.first().text
                }

                val constraintLayout = ConstraintLayout(requireContext()).apply {
                    addView(titleTextView)
                }

                val switch = SwitchCompat(constraintLayout.context).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = 24.dp
                        rightMargin = 24.dp
                        topToTop = ConstraintSet.PARENT_ID
                        bottomToBottom = ConstraintSet.PARENT_ID
                        rightToRight = ConstraintSet.PARENT_ID
                    }
                    setThumbResource(R.drawable.thumb)
                    setTrackResource(R.drawable.oval_bg)
                    // isChecked is set before the listener is attached, so restoring a preselected
                    // state does not call updateSelection.
                    isChecked = selectedItems[filter.name]?.isNotEmpty() == true
                    setOnCheckedChangeListener {_, isChecked ->
                        updateSelection(isChecked, filter.items.first(), filter)
                    }
                }
                constraintLayout.addView(switch)

                // Divider placed 20dp below the title; it is anchored to the title, not the
                // switch.
                View(constraintLayout.context).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topToBottom = titleTextView.id
                        height = 1.dp
                        topMargin = 20.dp
                    }
                    setBackgroundColor(Color.parseColor("#f3f3f3"))
                }.apply {
                    constraintLayout.addView(this)
                }
                topFlexbox.addView(constraintLayout)
            } else if (filter.items.first().type == FilterType.typeOut) {
                // The country row stacks the title above a subtitle that shows the current
                // country, with an arrow on the right spanning both lines.
                val titleTextView = TextView(requireContext()).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftToLeft = ConstraintSet.PARENT_ID
                        leftMargin = 24.dp
                    }
                    isAllCaps = true
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 12f
                    setTextColor(Color.parseColor("#5a5e60"))
                    text = filter.title
                    id = View.generateViewId()
                }

                val subtitleTextView = TextView(requireContext()).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topToBottom = titleTextView.id
                        leftToLeft = ConstraintSet.PARENT_ID
                        leftMargin = 24.dp
                        topMargin = 5.dp
                    }
                    // Starts with the preselected country, or "all countries" when none is stored;
                    // a picker result rewrites it.
                    text = selectedItems["country"]?.firstOrNull()?.let {
                        "${it.value.toFlagEmoji()} ${it.text}"
                    } ?: context.getString(R.string.all_countries)
                    setTextColor(Color.parseColor("#b4b4b4"))
                    id = View.generateViewId()
                    // The id is stored after generation so onActivityResult can locate this
                    // subtitle later.
                    selectedCountryViewId = id
                }

                val arrowImage = ImageView(requireContext()).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        32.dp,
                        32.dp
                    ).apply {
                        rightToRight = ConstraintSet.PARENT_ID
                        topToTop = titleTextView.id
                        bottomToBottom = subtitleTextView.id
                        rightMargin = 17.dp
                    }
                    setImageResource(R.drawable.ic_arrow_right_black)
                    setColorFilter(Color.parseColor("#b4b4b4"))
                }

                val constraintLayout = ConstraintLayout(requireContext()).apply {
                    layoutParams = MarginLayoutParams(
                        MarginLayoutParams.MATCH_PARENT,
                        MarginLayoutParams.WRAP_CONTENT
                    )
                    setPadding(0, 20.dp, 0, 0)
                    setBackgroundResource(R.drawable.selectable_bg_rounded_4dp)
                    addView(titleTextView)
                    addView(subtitleTextView)
                    addView(arrowImage)
                }

                View(constraintLayout.context).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topToBottom = subtitleTextView.id
                        topMargin = 14.dp
                        height = 1.dp
                    }
                    setBackgroundColor(Color.parseColor("#f3f3f3"))
                }.apply {
                    constraintLayout.addView(this)
                }

                // Opens the picker with this fragment and the current country code, which is null
                // when no country is selected.
                constraintLayout.setOnClickListener {
                    CountryPickerActivity.start(
                        this,
                        selectedItems["country"]?.firstOrNull()?.value
                    )
                }

                topFlexbox.addView(constraintLayout)
            } else {
                // Every other type becomes a title followed by a wrapping grid of chips, one per
                // item.
                TextView(requireContext()).apply {
                    layoutParams = MarginLayoutParams(
                        MarginLayoutParams.WRAP_CONTENT,
                        MarginLayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = 25f.dp
                        leftMargin = 24.dp
                        rightMargin = 24.dp
                    }
                    isAllCaps = true
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 12f
                    setTextColor(Color.parseColor("#5a5e60"))
                    text = filter.title
                }.apply { topFlexbox.addView(this) }


                // FlexWrap.WRAP moves chips to a new line when a row runs out of width.
                val flexbox = FlexboxLayout(requireContext()).apply {
                    layoutParams = MarginLayoutParams(
                        MarginLayoutParams.MATCH_PARENT,
                        MarginLayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = 24.dp
                    }
                    id = View.generateViewId()
                    flexWrap = FlexWrap.WRAP
                }
                topFlexbox.addView(flexbox)

                filter.items.forEach { item ->
                    TextView(requireContext()).apply {
                        layoutParams = MarginLayoutParams(
                            MarginLayoutParams.WRAP_CONTENT,
                            MarginLayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 16f.dp
                            rightMargin = 24f.dp
                        }
                        textSize = 15f
                        setPadding(
                            10f.dp,
                            6f.dp,
                            10f.dp,
                            6f.dp
                        )
                        setBackgroundResource(R.drawable.selectable_bg_rounded_4dp)
                        // A chip starts in the selected style when its item is already in this
                        // category's list, so preselections from the arguments show on open.
                        val filterItems = selectedItems[filter.name] ?: arrayListOf()
                        if (filterItems.contains(item)) {
                            setTextColor(Color.parseColor("#3db3c3"))
                            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#e2f9fd"))
                        } else {
                            setTextColor(Color.parseColor("#000000"))
                            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#ececec"))
                        }
                        text = item.text
                        setOnClickListener {
                            toggleItem(this, item, filter)
                        }
                    }.apply { flexbox.addView(this) }
                }

                // Adds a divider after the chip grid in the same container as topFlexbox.
                requireView().findViewById<LinearLayout>(R.id.filter_container).addView(
                    View(requireContext()).apply {
                        layoutParams = ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topToBottom = flexbox.id
                            topMargin = 24.dp
                            height = 1.dp
                        }
                        setBackgroundColor(Color.parseColor("#f3f3f3"))
                    }
                )
            }
        }

        // Delivers the selection and closes the dialog.
        requireView().findViewById<Button>(R.id.apply_button).setOnClickListener {
            // Walk up the parent fragments, falling back to the activity or context
            var target: Any? = parentFragment
            // Walks up the fragment chain. For example, if the parent is not a FilterCallback but
            // its parent is, the second step ends the loop. If the chain runs out, the activity
            // and then the context are tried once. When parentFragment is null at the start, the
            // first step falls straight to that fallback.
            while (target !is FilterCallback) {
                target = (target as? Fragment)?.parentFragment
                if (target == null) {
                    target = activity as? FilterCallback
                        ?: context as? FilterCallback
                    break
                }
            }
            val callback = target as? FilterCallback
            // The live map is passed, not a copy. With no callback found, nothing is delivered but
            // the dialog still dismisses.
            callback?.onResult(selectedItems)
            dismiss()
        }

        // The button starts disabled whenever the flag is set, even with preselected items. The
        // first selection change then recomputes it through updateApplyButton.
        if (requireArguments().getBoolean("disableButtonUnchanged", false)) {
            requireView().findViewById<Button>(R.id.apply_button).disable()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.filter_dialog, container, false)

    /**
     * The sheet is forced to the expanded state each time it is shown, so a long filter list opens
     * at full height rather than partly collapsed.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setOnShowListener {
            val behaviour = BottomSheetBehavior.from(
                DialogCompat.requireViewById(dialog, R.id.design_bottom_sheet)
            )
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view may be gone when the result arrives, so the subtitle lookup is nullable and the
        // text update is skipped in that case.
        val selectedCountry = view?.findViewById<TextView>(selectedCountryViewId)
        // With request code 2, result code 1 and data present, the country pick replaces the whole
        // country entry with a single typeOut item built from its ISO code and name.
        if (requestCode == 2 && resultCode == 1 && data != null) {
            // The cast throws if the "country" extra is missing.
            val country = data.getParcelableExtra<Country>("country") as Country
            val countryFilterItem =
                FilterItem(country.a2_iso_code, country.name, FilterType.typeOut)
            selectedItems["country"] = arrayListOf(countryFilterItem)
            selectedCountry?.let {
                it.text = "${country.a2_iso_code.toFlagEmoji()} ${selectedItems["country"]?.get(0)?.text}"
            }
            updateApplyButton()
        } else if (requestCode == 2 && resultCode == 2) {
            selectedItems.remove("country")
            selectedCountry?.text = getString(R.string.all_countries)
            updateApplyButton()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Runs the caller's block on a new FilterBuilder, then packs its categories, preselections
         * and flag into the arguments that onViewCreated reads.
         */
        fun build(builder: FilterBuilder.() -> Unit) =
            FilterBuilder().apply(builder).let { filterBuilder ->
                FilterDialog().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList("categories", filterBuilder.categories)
                        // isChanged is stored as the flag that updateApplyButton and onViewCreated
                        // read under "disableButtonUnchanged".
                        putBoolean("disableButtonUnchanged", filterBuilder.isChanged)
                        filterBuilder.categories.forEach {
                            // Each preselected list is stored under its category's name. A name
                            // with no entry stores null, which onViewCreated turns into an empty
                            // list.
                            putParcelableArrayList(it.name, filterBuilder.itemsByName[it.name])
                        }
                    }
                }
            }
    }
}
