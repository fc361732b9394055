/*
 * Builds one page of a five-page tutorial from the integer argument "strona", a zero-based index
 * that selects the title, description and icon from parallel arrays. Pages after the first replace
 * the layout's logo with their own icon, recolored to R.color.color1; the first page keeps the
 * layout image. A row of five bullets marks the current page, which is enlarged and tinted while
 * the others show a smaller grey oval. setTintedImage() looks up views in pageView, so
 * onCreateView() sets that field before any call.
 */
package pl.pridatro.mojetaxi;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

/**
 * Fragment to be displayed in a sequence of tutorial pages. Contains a picture (logo usually), bull image indicating current page, title and
 * description of current page.
 */
public class TutorialPageFragment extends android.support.v4.app.Fragment
{
    private ImageView logoView = null;
    private TextView titleView = null;
    private TextView descriptionView = null;
    Resources resources = null;
    /**
     * The inflated root of the page, kept so setTintedImage() can find views in it; it stays null
     * until onCreateView().
     */
    View pageView = null;

    /**
     * Finds the image view by id and gives it iconId's drawable, recolored so each drawn pixel
     * takes color1 while keeping its own alpha.
     */
    private void setTintedImage(int imWid, int iconId)
    {
        ImageView theImageView = (ImageView) this.pageView.findViewById(imWid);
        // With zeros on the RGB diagonal, each output channel is only the offset in column 4, and
        // the fourth row passes alpha through; the offsets written here are replaced below.
        float[] matrix = new float[]{-0.0f, 0, 0, 0, 268,
                                     0, -0.0f, 0, 0, 0x30,
                                     0, 0, -0.0f, 0, 0x37,
                                     0, 0, 0, 1, 0};
        int color = android.support.v4.content.ContextCompat.getColor(this.getActivity(), R.color.color1);
        float alpha = 1.0f;
        // Copies color1's RGB bytes into the offsets: for 0xFF336699 they become 51, 102 and 153.
        // An alpha of 1.0f leaves them unscaled, and color1's own alpha byte is not used.
        matrix[0 * 5 + 4] = ((color >> 16) & 0xff) * alpha;
        matrix[1 * 5 + 4] = ((color >> 8) & 0xff) * alpha;
        matrix[2 * 5 + 4] = (color & 0xff) * alpha;
        // mutate() gives this drawable its own state, so the filter does not spread to other
        // drawables loaded from the same resource.
        Drawable myIcon = this.getResources().getDrawable(iconId);
        myIcon.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
        theImageView.setImageDrawable(myIcon);
    }

    /**
     * These arrays are parallel, with one entry per page indexed by position. Each holds five
     * entries, so valid positions run from 0 to 4.
     */
    int[] titleIds = {R.string.tutorial_strona_1_tytul, R.string.tutorial_strona_2_tytul, R.string.tutorial_strona_3_tytul,
                      R.string.tutorial_strona_4_tytul, R.string.tutorial_strona_5_tytul};
    int[] descriptionIds = {R.string.tutorial_strona_1_opis, R.string.tutorial_strona_2_opis, R.string.tutorial_strona_3_opis,
                            R.string.tutorial_strona_4_opis, R.string.tutorial_strona_5_opis};
    int[] iconIds =
            {R.mipmap.logo, R.mipmap.icon_tutorial_zamow, R.mipmap.icon_tutorial_dodatkowe_opcje, R.mipmap.icon_tutorial_sledz,
             R.mipmap.icon_tutorial_ocen};
    int[] bulletIds = {R.id.imageView_overall_1, R.id.imageView_overall_2, R.id.imageView_overall_3, R.id.imageView_overall_4,
                       R.id.imageView_overall_5};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        pageView = inflater.inflate(R.layout.tutorial_page, container, false);

        this.logoView = (ImageView) pageView.findViewById(R.id.tutorial_imageView_logo);
        this.titleView = (TextView) pageView.findViewById(R.id.tutorial_textView_tytul);
        this.descriptionView = (TextView) pageView.findViewById(R.id.tutorial_textView_opis);
        // A missing "strona" argument means page 0. The arguments bundle itself must be set,
        // because it is used without a check.
        int position = this.getArguments().getInt("strona", 0);
        if (position > 0)    // the first page keeps the layout's logo untinted
            setTintedImage(R.id.tutorial_imageView_logo, iconIds[position]);
        this.titleView.setText(this.getString(titleIds[position]));

        String desc = this.getString(descriptionIds[position]);
        // Only descriptions that contain %s are formatted, with the company name as the single
        // argument; any other description is shown as written.
        if (desc.contains("%s"))
        {
            desc = String.format(desc, this.getString(R.string.company_name));
            this.descriptionView.setText(desc);
        }
        this.descriptionView.setText(desc);

        // set bull
        final int bullRedSize = (int) this.getResources().getDimension(R.dimen.tutorial_bull_red_size);
        final int bullGreySize = (int) this.getResources().getDimension(R.dimen.tutorial_bull_grey_size);
        // The bound 5 matches bulletIds, and bullet i is the current page's bullet when i equals
        // position.
        for (int i = 0; i < 5; i++)
        {
            ImageView bullImg = (ImageView) pageView.findViewById(bulletIds[i]);
            if (i == position)
            {
                // The chained assignment makes the bullet square. getDimension() returns pixels
                // and the cast drops any fraction.
                bullImg.getLayoutParams().height = bullImg.getLayoutParams().width = bullRedSize;
                setTintedImage(bulletIds[i], R.mipmap.icon_oval_red);
            }
            else
            {
                bullImg.getLayoutParams().height = bullImg.getLayoutParams().width = bullGreySize;
                // The other bullets show the plain grey oval, decoded as a bitmap with no tint.
                bullImg.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_oval_grey));
            }
        }
        return pageView;
    }
}
