/*
 * Shows feedback records as RecyclerView rows. onCreateViewHolder inflates item_feedback, and
 * onBindViewHolder copies each FeedbackVO's fields into the row's text views, turning the type
 * code into a display name through the typeNames map and picking the handle-time text and colour
 * from the record's state. Rows have no click handling; the list passed in is shown as it is.
 */
package app.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meldarel.touch.pojo.FeedbackVO;
import com.meldarel.yoyovpn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder>
{
    public class FeedbackViewHolder extends RecyclerView.ViewHolder
    {
        public FeedbackViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Kept for the bind step, which fetches the unhandled-state label from its resources.
     */
    public final Context context;

    public List<FeedbackVO> feedbackList = null;
    /**
     * Maps a feedback type code to its display name; a code missing from the map yields null,
     * which TextView shows as empty text.
     */
    public final Map<String, String> typeNames;
    /**
     * Resolved once in the constructor: gray for handled records, red for unhandled ones.
     */
    public final int grayColor;
    public final int redColor;

    public FeedbackAdapter(Context context, List<FeedbackVO> list, RecyclerView.LayoutManager layoutManager, Map<String, String> typeNames)
    {
        this.context = context;
        this.feedbackList = list;
        this.typeNames = typeNames;
        this.grayColor = context.getColor(R.color.tv_list_item_gray);
        this.redColor = context.getColor(R.color.red);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedbackViewHolder holder, int position)
    {
        // getItemCount already returns 0 for a null list, so this guard only matters if the list
        // is cleared between count and bind.
        if(null == feedbackList)
        {
            feedbackList = new ArrayList<>();
        }

        if(0 == feedbackList.size())
        {
            return;
        }
        FeedbackVO feedback = feedbackList.get(position);
        View iv = holder.itemView;

        TextView tvId = iv.findViewById(R.id.feedback_id);
        TextView tvType = iv.findViewById(R.id.feedback_type);
        TextView tvEmail = iv.findViewById(R.id.feedback_email);
        TextView tvCreateTime = iv.findViewById(R.id.feedback_createtime);
        TextView tvHandlerTime = iv.findViewById(R.id.feedback_handletime);
        TextView tvExtraInfo = iv.findViewById(R.id.feedback_extra_reply);
        TextView tvContent = iv.findViewById(R.id.feedback_content);

        tvId.setText(feedback.getId());
        tvType.setText(typeNames.get(feedback.getType()));
        tvEmail.setText(feedback.getEmail());
        tvCreateTime.setText(feedback.getCreateTime());
        // State "0" puts the unhandled label in red in the handle-time slot; state "1" shows the
        // real handle time in gray. Only these two states set the handle-time and extra-info
        // views.
        if("0".equals(feedback.getState()))
        {
            tvHandlerTime.setText(context.getResources().getString(R.string.tv_feedback_record_state_0));
            tvHandlerTime.setTextColor(redColor);
            tvExtraInfo.setText(feedback.getExtraInfo());

        }
        else if("1".equals(feedback.getState()))

        {
            tvHandlerTime.setText(feedback.getHandleTime());
            tvHandlerTime.setTextColor(grayColor);
            tvExtraInfo.setText(feedback.getExtraInfo());
        }
        tvContent.setText(feedback.getContent());
    }

    @NonNull
    @Override
    public FeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater lif = LayoutInflater.from(parent.getContext());
        View iv = lif.inflate(R.layout.item_feedback, parent, false);
        return new FeedbackViewHolder(iv);
    }


    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows, so no bind runs before data is set.
        return feedbackList == null ? 0 : feedbackList.size();
    }
}
