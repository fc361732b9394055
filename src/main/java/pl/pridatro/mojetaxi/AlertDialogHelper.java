/*
 * Builds a styled AlertDialog around a caller-supplied builder. It inflates a custom title layout
 * and a shared content layout, then hides the content widgets that the chosen type does not use.
 * Title setters and most content setters create their view on first use, but setTextInput,
 * setSecondTextInput, setMaxLength, setSecondMaxLength and the getters expect the content view to
 * exist already. createContentView hides the top margin only when a title view already exists, so
 * title or icon setters should run before the first content call. buildAndShow creates and shows
 * the dialog and then restyles its buttons, and the getters read entered text and ratings back
 * from the same content view.
 */
package pl.pridatro.mojetaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class AlertDialogHelper {


    private Context context = null;
    private AlertDialog.Builder builder = null;
    /*
       2 - z paskiem postępu
       3 - z polem na wprowadzanie tekstu
       4 - z ocenami i komentarzem
       5 - z dwoma polami na wprowadzanie tekstu
     */
    private int type = 1;
    /**
     * Both views stay null until first needed, and the null checks on them decide whether a setter
     * inflates them.
     */
    private View titleView = null;
    private View contentView = null;
    /**
     * The type value picks which widgets createContentView leaves visible; with 1, as with any
     * value outside 2 to 5, the progress bar, both text inputs and the rating layout are all
     * hidden, leaving only the message.
     */
    AlertDialogHelper(Context context, AlertDialog.Builder builder, int type){
        this.builder = builder;
        this.context = context;
        this.type = type;

    }
    /**
     * Inflates the custom title and installs it on the builder; the icon starts hidden so that
     * only setIconResource shows it.
     */
    private void createTitleView(){
        titleView = LayoutInflater.from(context).inflate(R.layout.dialog_title, null);
        builder.setCustomTitle(titleView);
        ImageView alertDialogIcon = (ImageView)titleView.findViewById(R.id.alert_dialog_icon);
        alertDialogIcon.setVisibility(View.GONE);
    }
    /**
     * Tracing the checks: type 3 keeps the first text input, type 5 keeps both inputs, type 2
     * keeps the progress bar, and type 4 keeps the rating layout while hiding the message layout.
     * Calling it again inflates a fresh layout and replaces the builder's view, dropping text
     * already set on the old one.
     */
    public void createContentView(){
        contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog, null, false );
        builder.setView(contentView);
        View topMarginView =  contentView.findViewById(R.id.alert_dialog_view_top_margin);
        // The top margin is hidden only if a title view was created before this call; a title set
        // afterwards leaves the margin visible.
        if(titleView != null)
            topMarginView.setVisibility(View.GONE);

        if(type != 5)
            contentView.findViewById(R.id.alert_dialog_get_text_w2).setVisibility(View.GONE);

        if(type != 3 && type != 5)
            contentView.findViewById(R.id.alert_dialog_get_text).setVisibility(View.GONE);

        if(type != 2)
            contentView.findViewById(R.id.alert_dialog_progressbar).setVisibility(View.GONE);

        if(type != 4)
            contentView.findViewById(R.id.alert_dialog_rating_layout).setVisibility(View.GONE);



        if(type == 4)
            contentView.findViewById(R.id.alert_dialog_message_layout).setVisibility(View.GONE);



    }

    public void setTitleFromResource(int resourceId){
        setTitleText(context.getString(resourceId));
    }

    /**
     * Creates the content view if needed, so it can run before or without an explicit
     * createContentView.
     */
    public void setRatingAndComment(int rate1, int rate2, String comment){
        if(contentView == null)
            createContentView();
        RatingBar trb1 = (RatingBar)contentView.findViewById(R.id.ratingBar_ocena_kierowca);
        trb1.setNumStars(5);
        trb1.setMax(5);
        trb1.setRating(rate1);
        RatingBar trb2 = (RatingBar)contentView.findViewById(R.id.ratingBar_ocena_pojazd);
        trb2.setNumStars(5);
        trb2.setMax(5);
        trb2.setRating(rate2);
        EditText trb3 = (EditText)contentView.findViewById(R.id.editText_ocena_komentarz);

        trb3.setText(comment);

    }

    public void styleButtons(AlertDialog mAlertDialog){
        // setTextSize with a bare float takes scaled pixels, so the dimension's pixel size is
        // divided by scaledDensity; for example 28 px at a scaledDensity of 2.0 gives 14 sp.
        float fontSize = context.getResources().getDimensionPixelSize(R.dimen.font_m_14) / context.getResources().getDisplayMetrics().scaledDensity;
        // getButton returns null for a button that was never added, hence each null check;
        // buildAndShow calls this only after show, once the buttons exist.
        Button btn1 = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(btn1 != null){
            btn1.setTextSize(fontSize);
            btn1.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.color1));
        }

        Button btn2 = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(btn2 != null){
            btn2.setTextSize(fontSize);
            btn2.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.color1));
        }

        Button btn3 = mAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if(btn3 != null){
            btn3.setTextSize(fontSize);
            btn3.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.color1));
        }
    }
    /**
     * Sets the text and forces the title view visible on every call.
     */
    public void setTitleText(CharSequence title){
        if(titleView == null)
            createTitleView();
        TextView alertDialogTitle = (TextView)titleView.findViewById(R.id.alert_dialog_title);
        alertDialogTitle.setText(title);
        alertDialogTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other content setters, this one does not create the content view, so
     * createContentView or another content setter must run first.
     */
    public void setTextInput(String text){
        EditText et1 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text);
        et1.setText(text);

    }
    /**
     * Buttons are styled after show because they are only reachable through getButton once the
     * dialog has been created.
     */
    public AlertDialog buildAndShow(){
        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();

        styleButtons(mAlertDialog);

        return mAlertDialog;
    }
    /**
     * Showing the icon also hides the left separator beside the title; the image is decoded into a
     * bitmap from the resource on each call.
     */
    public void setIconResource(int resId){
        if(titleView == null)
            createTitleView();
        View alertDialogTitleLeftSeparator = (View)titleView.findViewById(R.id.alert_dialog_title_left_separator);
        alertDialogTitleLeftSeparator.setVisibility(View.GONE);
        ImageView alertDialogIcon = (ImageView)titleView.findViewById(R.id.alert_dialog_icon);
        alertDialogIcon.setVisibility(View.VISIBLE);
        alertDialogIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public void setMessageText(CharSequence message){
        if(contentView == null)
            createContentView();
        TextView alertDialogMessage = (TextView)contentView.findViewById(R.id.alert_dialog_message);
        alertDialogMessage.setText(message);
    }

    public void setSecondTextInput(String text){
        EditText et2 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text_w2);
        et2.setText(text);

    }
    /**
     * Appending the Editable to a StringBuffer yields a plain String copy of the current text, and
     * an empty field gives an empty string.
     */
    public String getTextInput(){
        return (new StringBuffer()).append(((EditText)contentView.findViewById(R.id.alert_dialog_get_text)).getText()).toString();
    }
    public void setMessageFromResource(int resourceId){
        setMessageText(context.getString(resourceId));
    }
    public String getSecondTextInput(){
        return (new StringBuffer()).append(((EditText)contentView.findViewById(R.id.alert_dialog_get_text_w2)).getText()).toString();
    }

    /**
     * Applies only to the first input; the value is an Android input type mask passed straight to
     * setInputType.
     */
    public void setInputType2(int inputType2){
        if(contentView == null)
            createContentView();

        EditText et1 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text);
        et1.setInputType(inputType2);

    }

    /**
     * The float rating is cast to int, which truncates; a rating of 3.5 returns 3.
     */
    public int getRatingDriver(){
        int retValue = (int)((RatingBar)contentView.findViewById(R.id.ratingBar_ocena_kierowca)).getRating();
        return retValue;
    }
    public void setSecondInputType(int inputType2){
        if(contentView == null)
            createContentView();

        EditText et2 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text_w2);
        et2.setInputType(inputType2);

    }
    public int getRatingVehicle(){
        int retValue = (int)((RatingBar)contentView.findViewById(R.id.ratingBar_ocena_pojazd)).getRating();
        return retValue;
    }
    public void setHintFromResource(int resourceId){
        if(contentView == null)
            createContentView();

        EditText et1 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text);
        et1.setHint(context.getString(resourceId));

    }

    /**
     * Unlike the text-input getters, the comment is trimmed, so a comment made only of spaces
     * returns an empty string.
     */
    public String getComment(){
        String retval = (((EditText)contentView.findViewById(R.id.editText_ocena_komentarz)).getText()).toString();
        retval = retval.trim();
        return retval;
    }
    public void setSecondHintFromResource(int resourceId){
        if(contentView == null)
            createContentView();

        EditText et2 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text_w2);
        et2.setHint(context.getString(resourceId));

    }

    /**
     * Replaces every filter on the first input with a single length limit, so any earlier filters
     * on it are lost; the content view must already exist.
     */
    public void setMaxLength(int value){
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(value);
        EditText et1 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text);
        et1.setFilters(FilterArray);
    }
    /**
     * Same as setMaxLength, but for the second input.
     */
    public void setSecondMaxLength(int value){
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(value);
        EditText et2 = (EditText)contentView.findViewById(R.id.alert_dialog_get_text_w2);
        et2.setFilters(FilterArray);
    }
}
