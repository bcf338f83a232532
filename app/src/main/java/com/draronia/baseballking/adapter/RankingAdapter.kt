/*
 * Shows a ranking list in a RecyclerView, one row per RankingModel, with the current user's row
 * given a highlighted background. onBindViewHolder first sets the background by comparing each
 * item's userId with the adapter's userId. It then styles and fills the text: rankings 0 to 2 get
 * a larger font and a position-based color, and the rest get a white 12sp style. Because rows are
 * recycled, every bind sets the background, font, size and color again.
 */
package com.draronia.baseballking.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.draronia.baseballking.R
import com.draronia.baseballking.model.RankingModel
import kotlinx.android.synthetic.main.view_ranking_item.view.*

class RankingAdapter(val rankingItemList: MutableList<RankingModel>, val userId: String)
    : RecyclerView.Adapter<RankingAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Applies the default row style and text; rankNum is already one-based, so a model ranking
         * of 4 arrives as 5 and shows as 5위.
         */
        fun bindTo(rankNum: Int, rankingModel: RankingModel) {
            val font = ResourcesCompat.getFont(itemView.context, R.font.scdream5)!!

            itemView.rank_num.run {
                typeface = font
                textSize = 12f
            }
            itemView.nickname.run {
                typeface = font
                textSize = 12f
            }
            itemView.velocity.run {
                typeface = font
                textSize = 12f
            }

            // 텍스트 색 변경
            val color = ResourcesCompat.getColor(itemView.resources, R.color.white, null)
            itemView.rank_num.setTextColor(color)
            itemView.nickname.setTextColor(color)
            itemView.velocity.setTextColor(color)

            itemView.rank_num.text = "${rankNum}위"
            itemView.nickname.text = rankingModel.title
            itemView.velocity.text = rankingModel.velocity
        }

        fun bindToTopRank(rankNum: Int, rankingModel: RankingModel) {
            // The default bind runs first so the text is filled in; the scdream6 font and 16sp
            // size written below replace its 12sp style because they come after it.
            bindTo(rankNum, rankingModel)

            val font = ResourcesCompat.getFont(itemView.context, R.font.scdream6)!!

            itemView.rank_num.run {
                typeface = font
                textSize = 16f
            }
            itemView.nickname.run {
                typeface = font
                textSize = 16f
            }
            itemView.velocity.run {
                typeface = font
                textSize = 16f
            }

            // The color is keyed on the holder's adapter position, not on rankNum: position 0
            // gives orange, 1 bright_gray, 2 brown, and any other position white.
            val resColor = when(adapterPosition) {
                0 -> R.color.orange
                1 -> R.color.bright_gray
                2 -> R.color.brown
                else -> R.color.white
            }

            // 텍스트 색 변경
            val color = ResourcesCompat.getColor(itemView.resources, resColor, null)
            itemView.rank_num.setTextColor(color)
            itemView.nickname.setTextColor(color)
            itemView.velocity.setTextColor(color)
        }

        fun bindToMyRank() {
            itemView.background = ResourcesCompat.getDrawable(itemView.resources, R.drawable.background_select_item, null)
        }

        /**
         * Clearing to transparent matters because a recycled holder that last showed the user's
         * row would otherwise keep the highlight.
         */
        fun bindToNotMyRank() {
            itemView.background = ResourcesCompat.getDrawable(itemView.resources, android.R.color.transparent, null)
        }
    }

    override fun getItemCount(): Int {
        return rankingItemList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_ranking_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pos = holder.adapterPosition
        val rank = rankingItemList[pos].ranking

        holder.setIsRecyclable(true)
        if(rankingItemList[pos].userId == this.userId) {
            holder.bindToMyRank()
        }
        else {
            holder.bindToNotMyRank()
        }

        // The top-three check uses the model's zero-based ranking, so ranking 2 goes to
        // bindToTopRank as 3, while ranking 3 goes to bindTo as 4.
        if(rank == 0 || rank == 1 || rank == 2)
            holder.bindToTopRank(rank+1, rankingItemList[pos])
        else
            holder.bindTo(rank+1, rankingItemList[pos])
    }
}
