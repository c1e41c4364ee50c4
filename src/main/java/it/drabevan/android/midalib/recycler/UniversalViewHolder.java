package it.drabevan.android.midalib.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder uno-per-tutti: conserva la view dell'elemento in convertView.
 */
public class UniversalViewHolder extends RecyclerView.ViewHolder {

  public View convertView;

  public UniversalViewHolder(final View itemView) {
    super(itemView);
    // Holds the same view instance as itemView.
    this.convertView = itemView;
  }

}
