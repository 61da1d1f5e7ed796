/*
 * Binds a list of CityData entries to rows of the city_item layout, and shows each city in one of
 * four states: an active transfer with progress, an available update, a package not yet
 * downloaded, or a finished download. Each row's action button carries its CityData as its tag and
 * uses the listener passed to the constructor, so the click handler can tell which city was tapped
 * from the clicked view. Province headers come from cityService.provinceLinkedHashMap, looked up
 * by provinceId, and appear only on rows flagged isFirstInitial. Child views are cached in a
 * ViewHolder stored as the row's tag, so recycled rows skip findViewById.
 */
package com.tc.yuanshi.city;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tc.view.TCProgressBar;
import com.tc.ys.sanya.R;

import java.util.List;

public class CityAdapter extends BaseAdapter{

    /**
     * Used only to look up the province name shown in a row header.
     */
    private CityService cityService;
    /**
     * The caller's list is kept by reference, so getCount and getItem always read its current
     * contents.
     */
    private List<CityData> cityDatas;
    private LayoutInflater layoutInflater;
    /**
     * Attached once to each inflated row's action button, inside the ViewHolder constructor.
     */
    private View.OnClickListener onClickListener;

    public CityAdapter(LayoutInflater layoutInflater, CityService cityService, List<CityData> cityDatas, View.OnClickListener onClickListener){
        this.layoutInflater = layoutInflater;
        this.cityService = cityService;
        this.cityDatas = cityDatas;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount(){
        return cityDatas.size();
    }

    @Override
    public Object getItem(int position){
        return cityDatas.get(position);
    }

    @Override
    public long getItemId(int position){
        // Returns 0 for every row, so rows are identified by position, not by id.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder viewHolder = null;
        // A null convertView means a new row that has no ViewHolder yet; a recycled row already
        // holds one in its tag.
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.city_item, null);
            viewHolder = new ViewHolder(convertView);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        CityData cityData = ((CityData)getItem(position));
        // The tag is reset on every bind because a recycled row may have shown a different city;
        // the click listener reads this tag to find the city.
        viewHolder.city_item_right0_btn.setTag(cityData);

        // Only the first city of a province shows the province name, and that row hides the
        // divider; every other row shows the divider instead.
        if(cityData.isFirstInitial){
            viewHolder.city_item_initial.setText(cityService.provinceLinkedHashMap.get(cityData.provinceId));
            viewHolder.city_item_initial.setVisibility(View.VISIBLE);
            viewHolder.city_item_divider.setVisibility(View.GONE);
        }else{
            viewHolder.city_item_initial.setVisibility(View.GONE);
            viewHolder.city_item_divider.setVisibility(View.VISIBLE);
        }

        // maxEms is reset to 10 here because the transfer branch narrows it to 2, and a recycled
        // row would otherwise keep the narrow width.
        viewHolder.city_item_name.setText(cityData.name + " ");
        viewHolder.city_item_name.setMaxEms(10);

        // The branches are checked in order: active transfer, then update, then not downloaded,
        // then downloaded. A paused item skips the first branch and is shown by whichever later
        // branch matches.
        if(!cityData.isPaused() && (cityData.isDownloading() || cityData.isUnzipping() || cityData.isWaiting())){
            viewHolder.city_item_name.setMaxEms(2);
            viewHolder.city_item_midle0.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle1.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle2.setVisibility(View.VISIBLE);
            // Example: 1,234 of 5,000 bytes gives 123,400 / 5,000 = 24 under long division, so the
            // fraction is dropped before the float conversion; a zero total gives 0 rather than
            // dividing by zero.
            long downloadedSize = cityData.getDownloadedSize();
            long totalSize = cityData.getTotalSize();
            // whole-number percentage
            float percent = totalSize == 0 ? 0f : downloadedSize * 100L / totalSize;
            viewHolder.city_item_midle2_percent.setText((int)percent + "%");
            viewHolder.city_item_midle2_percent_info.setText(CityDownloadUtil.getDownloadFileSize(cityData.getDownloadedSize()) + "/" + CityDownloadUtil.getDownloadFileSize(cityData.getTotalSize()));
            // The progress bar gets the same truncated value as the text, so the two always agree.
            viewHolder.city_item_midle2_progressbar.setProgress(percent);
            viewHolder.city_item_right2.setVisibility(View.INVISIBLE);
            // While unzipping, the size text is replaced by a label, and the spinner in right1
            // takes the place of the action button.
            if(cityData.isUnzipping()){
                viewHolder.city_item_midle2_percent_info.setText(R.string.unzipping);
                viewHolder.city_item_right0.setVisibility(View.INVISIBLE);
                viewHolder.city_item_right1.setVisibility(View.VISIBLE);
            }else{
                viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
                viewHolder.city_item_right0.setVisibility(View.VISIBLE);
                // Both downloading and waiting use the cancel background; only the label under the
                // button tells the two apart.
                viewHolder.city_item_right0_btn.setBackgroundResource(R.drawable.ys_city_cancel_bg);
                if(cityData.isDownloading()){
                    viewHolder.city_item_right0_text.setText(R.string.ys_downloading);
                }else{
                    viewHolder.city_item_right0_text.setText(R.string.waitting);
                }
            }
        }else if(cityData.hasUpdate()){
            // The update state shows the size of the update (updateSize) on the button, not the
            // full package size; hasUpdate guarantees that updateSize is above 0 here.
            viewHolder.city_item_midle1.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle2.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle0.setVisibility(View.VISIBLE);
            viewHolder.city_item_midle0.setText(cityData.getDate());
            viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
            viewHolder.city_item_right2.setVisibility(View.INVISIBLE);
            viewHolder.city_item_right0.setVisibility(View.VISIBLE);
            viewHolder.city_item_right0_btn.setBackgroundResource(R.drawable.ys_city_update_bg);
            viewHolder.city_item_right0_text.setText(CityDownloadUtil.getDownloadFileSize(cityData.updateSize));
        }else if(!cityData.isDownloaded()){
            // The not-downloaded state shows the full package size on the download button.
            viewHolder.city_item_midle1.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle2.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle0.setVisibility(View.VISIBLE);
            viewHolder.city_item_midle0.setText(cityData.getDate());
            viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
            viewHolder.city_item_right2.setVisibility(View.INVISIBLE);
            viewHolder.city_item_right0.setVisibility(View.VISIBLE);
            viewHolder.city_item_right0_btn.setBackgroundResource(R.drawable.ys_city_download_bg);
            viewHolder.city_item_right0_text.setText(CityDownloadUtil.getDownloadFileSize(cityData.getTotalSize()));
        }else{
            // The downloaded state has no action button: the middle shows the size from
            // getFirstSize and the date, and the right shows the right2 text.
            viewHolder.city_item_midle2.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle0.setVisibility(View.INVISIBLE);
            viewHolder.city_item_midle1.setVisibility(View.VISIBLE);
            viewHolder.city_item_midle1_size.setText(CityDownloadUtil.getDownloadFileSize(cityData.getFirstSize()));
            viewHolder.city_item_midle1_date.setText(cityData.getDate());
            viewHolder.city_item_right0.setVisibility(View.INVISIBLE);
            viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
            viewHolder.city_item_right2.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the row's child views under their layout id names; the constructor stores the holder
     * in the row's tag, which getView's recycle branch depends on.
     */
    private class ViewHolder{
        public TextView city_item_initial;
        public View city_item_divider;
        public TextView city_item_name;
        public LinearLayout city_item_right0;
        public ImageView city_item_right0_btn;
        public TextView city_item_right0_text;
        public ProgressBar city_item_right1;
        public TextView city_item_right2;
        public TextView city_item_midle0;
        public LinearLayout city_item_midle1;
        public TextView city_item_midle1_size;
        public TextView city_item_midle1_date;
        public LinearLayout city_item_midle2;
        public TextView city_item_midle2_percent;
        public TextView city_item_midle2_percent_info;
        public TCProgressBar city_item_midle2_progressbar;
        public ViewHolder(View convertView){
            city_item_initial = (TextView)convertView.findViewById(R.id.city_item_initial);
            city_item_divider = convertView.findViewById(R.id.city_item_divider);
            city_item_name = (TextView)convertView.findViewById(R.id.city_item_name);
            city_item_name.getPaint().setFakeBoldText(true);
            city_item_right0 = (LinearLayout)convertView.findViewById(R.id.city_item_right0);
            city_item_right0_btn = (ImageView)convertView.findViewById(R.id.city_item_right0_btn);
            // The listener is attached once at inflation, not in getView, so rebinding a recycled
            // row never attaches it again.
            city_item_right0_btn.setOnClickListener(onClickListener);
            city_item_right0_text = (TextView)convertView.findViewById(R.id.city_item_right0_text);
            city_item_right1 = (ProgressBar)convertView.findViewById(R.id.city_item_right1);
            city_item_right2 = (TextView)convertView.findViewById(R.id.city_item_right2);
            city_item_midle0 = (TextView)convertView.findViewById(R.id.city_item_midle0);
            city_item_midle1 = (LinearLayout)convertView.findViewById(R.id.city_item_midle1);
            city_item_midle1_size = (TextView)convertView.findViewById(R.id.city_item_midle1_size);
            city_item_midle1_date = (TextView)convertView.findViewById(R.id.city_item_midle1_date);
            city_item_midle2 = (LinearLayout)convertView.findViewById(R.id.city_item_midle2);
            city_item_midle2_percent = (TextView)convertView.findViewById(R.id.city_item_midle2_percent);
            city_item_midle2_percent_info = (TextView)convertView.findViewById(R.id.city_item_midle2_percent_info);
            city_item_midle2_progressbar = (TCProgressBar)convertView.findViewById(R.id.city_item_midle2_progressbar);
            convertView.setTag(this);
        }
    }
}
