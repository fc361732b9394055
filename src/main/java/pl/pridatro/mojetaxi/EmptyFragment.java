/*
 * Shows a placeholder screen with an icon, a message and an order button. The "info" argument
 * picks the history or map variant and the MainActivity menu entry it marks. The button hands
 * control to MainActivity.showOrderScreen.
 */
package pl.pridatro.mojetaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class EmptyFragment extends Fragment {

	View emptyView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity owner;
		ImageView imageView;
		TextView textView;
		Button button;

		owner = (MainActivity) getActivity();

		emptyView = inflater.inflate(R.layout.activity_empty, container, false);
		imageView = (ImageView)emptyView.findViewById(R.id.empty_imageView_info);
		textView = (TextView)emptyView.findViewById(R.id.empty_textView_info);
		button = (Button)emptyView.findViewById(R.id.empty_button_zamow);

		// Only 2 picks the history variant; 1, any other value or a missing key picks the map one.
		// getArguments() must not be null here.
		if (getArguments().getInt("info", 1) == 2) {
			imageView.setImageResource(R.drawable.icon_historia_empty);
			textView.setText(getString(R.string.activity_empty_no_history));
			owner.setActiveMenu( 4 );
		}
		else {
			imageView.setImageResource(R.drawable.icon_sledz_empty);
			textView.setText(getString(R.string.activity_empty_no_map));
			owner.setActiveMenu( 2 );
		}

		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity act;
				// Fetched at click time rather than reusing owner, so the host current at the
				// click is used.
				act = (MainActivity) getActivity();
				act.showOrderScreen();
			}
		});

		return emptyView;
	}

}
