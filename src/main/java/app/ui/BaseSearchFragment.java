package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.SearchEditText;

import se.quanotec.sparkle.R;

public abstract class BaseSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {

    @Override
    public final void onViewCreated(View view,Bundle savedInstanceState) {
        // Voice search stays in charge when it is available, permitted and not on an Amazon device;
        // otherwise the text editor gets the focus.
        if(SpeechRecognizer.isRecognitionAvailable(this.getActivity())) {
            Context context=getActivity();
            // In any other case, the text editor takes the focus below.
            if(!"Amazon".equals(Build.MANUFACTURER)&&!context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")&&androidx.core.content.ContextCompat.checkSelfPermission(view.getContext(),"android.permission.RECORD_AUDIO")==0) {
                return;
            }
        }

        SearchEditText extra=view.findViewById(R.id.lb_search_text_editor);
        if(extra!=null) {
            // The query is cleared without submitting, so moving focus to the editor starts no
            // search.
            setSearchQuery("",false);
            extra.requestFocus();
        }
    }
}
