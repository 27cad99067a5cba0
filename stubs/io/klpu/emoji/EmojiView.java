/*
 * Stand-in for the emoji keyboard view io.klpu.emoji.EmojiView, written for this app from its
 * callers: a grid of emoji with a backspace key. A tap on an emoji reports its code point in hex
 * (e.g. "1F600") through EventListener.onEmojiSelected; the backspace key calls onBackspace.
 */
package io.klpu.emoji;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EmojiView extends LinearLayout {

    public interface EventListener {
        void onBackspace();

        void onEmojiSelected(String codePointHex);
    }

    private static final int COLUMNS = 8;
    // smileys U+1F600..U+1F64F, then hearts and hands
    private static final int[] EXTRA = {0x2764, 0x1F494, 0x1F495, 0x1F496, 0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F,
            0x1F64C, 0x1F64F, 0x1F44B, 0x1F4AA, 0x1F525, 0x1F389, 0x1F381, 0x2B50};

    private final List<Integer> mCodePoints = new ArrayList<Integer>();
    private final GridView mGrid;
    private final Button mBackspace;
    private EventListener mListener;

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int cp = 0x1F600; cp <= 0x1F64F; cp++) mCodePoints.add(cp);
        for (int cp : EXTRA) mCodePoints.add(cp);

        mGrid = new GridView(context);
        mGrid.setNumColumns(COLUMNS);
        mGrid.setAdapter(new EmojiAdapter());
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null)
                    mListener.onEmojiSelected(Integer.toHexString(mCodePoints.get(position)).toUpperCase());
            }
        });
        addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mBackspace = new Button(context);
        mBackspace.setText("\u232B Delete");
        mBackspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onBackspace();
            }
        });
        addView(mBackspace, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    private class EmojiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCodePoints.size();
        }

        @Override
        public Object getItem(int position) {
            return mCodePoints.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                cell.setTextColor(Color.BLACK);
                cell.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                        parent.getResources().getDisplayMetrics()));
            }
            cell.setText(new String(Character.toChars(mCodePoints.get(position))));
            return cell;
        }
    }
}
