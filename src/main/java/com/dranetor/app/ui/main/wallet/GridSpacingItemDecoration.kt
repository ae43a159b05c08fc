package com.dranetor.app.ui.main.wallet

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(
    private val spacing: Int,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val position = parent.getChildAdapterPosition(view)
        // Мы делаем 2 колонки в сетке, поэтому column = 0 (левая) или 1 (правая)
        val column = position % 2

        // Распределяем spacing между левой и правой колонками
        outRect.left = column * spacing / 2
        // Splits spacing between the two columns. With spacing 10, the left column gets left 0 and
        // right 5, and the right column gets left 5 and right 0.
        outRect.right = spacing - (column + 1) * spacing / 2

        // Если это не первый ряд, добавляем отступ сверху
        if (position >= 2) {
            outRect.top = spacing
        }
    }
}
