/*
 * Converts an amount between two currencies chosen in two spinners. The conversion runs when the
 * button is pressed or when either spinner's selection changes. The name, code and rate arrays
 * come from the delegate when it holds downloaded currency data, and from a built-in table
 * otherwise. doConversion computes the result, shows it to two decimals followed by the target
 * code, and saves both chosen codes to the delegate and to preferences. onCreate restores the last
 * choices by matching their codes.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class STCurrencyConvertor extends STScreen
{

	private Spinner spinner1;
	private Spinner spinner2;
	private EditText fromField;
	private TextView toField;

	private STDelegate myDelegate;

	/**
	 * currencyArray, rateArray and codesArray are parallel: index i gives one currency's name,
	 * rate and code, and the spinner position is used as that index.
	 */
	private String[] currencyArray;
	private float[] rateArray;
	private String[] codesArray;

	private Button button;

	private NumberFormat numberFormat;

	private static final String TAG = "STAddTrip2";
	
	/**
	 * Rows for both spinners, one map per currency holding the display text and the flag drawable
	 * id as a string.
	 */
	private ArrayList<HashMap<String, String>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Results always show exactly two decimals in the device locale's format, e.g. 3.5 appears
		// as 3.50.
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);

		myDelegate = STDelegate.getInstance(getApplicationContext());

		setContentView(R.layout.stcurrencyconvertor);
		spinner1 = (Spinner) findViewById(R.id.stCurrencyConverterSpinner1);
		spinner2 = (Spinner) findViewById(R.id.stCurrencyConverterSpinner2);

		button = (Button) findViewById(R.id.stCurrencyConverterButton);
		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				doConversion();

			}

		});

		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		fromField = (EditText) findViewById(R.id.stCurrencyConvertorFrom);
		fromField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		fromField.setOnKeyListener(new View.OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Returning false passes every key event on to the field's normal handling.
				return false;
			}

		});

		toField = (TextView) findViewById(R.id.stCurrencyConvertorResult);
		
		// Delegate data, when present, replaces the built-in table; its three arrays then need
		// matching order, because doConversion indexes all of them with the same position.
		if (myDelegate.hasCurrency())
		{
			currencyArray = myDelegate.getCurrencyNames();
			rateArray = myDelegate.getCurrencyRates();
			codesArray = myDelegate.getCurrencyCodes();
		}
		else
		{
			currencyArray = new String[] { "Australian dollars", "British pounds", "Canadian dollars", "Chinese yuan", "Croatian kune", "Czech koruny",
					"Danish kroner", "Egyptian pounds", "Euros", "Indian rupees", "Israeli shekels", "Japanese yen", "New Zealand dollars",
					"Norwegian kroner", "Russian rubles", "Singapore dollars", "South African rands", "Swiss francs", "Tunisian dinar", "Turkish liras",
					"United Arab Emirates dirhams", "US dollar" };

			codesArray = new String[] { "AUD", "GBP", "CAD", "CNY", "HRK", "CZK", "DKK", "EGP", "EUR", "INR", "ILS", "JPY", "NZD", "NOK", "RUB", "SGD", "ZAR",
					"CHF", "TND", "TRY", "AED", "USD" };

			// Built-in rates are listed in the same order as codesArray; only their ratios matter,
			// since doConversion divides one rate by another.
			rateArray = new float[] { 1.1839924f, 0.65889174f, 1.0592996f, 6.774012f, 5.7369056f, 20.48215f, 5.9429007f, 5.6930103f, 0.79751176f, 46.69406f,
					3.8974957f, 87.95848f, 1.44655f, 6.451488f, 31.120655f, 1.3919008f, 7.698526f, 1.0645002f, 1.4930989f, 1.5647004f, 3.6727977f, 1.0f };

		}
		

		int resID = R.layout.picture_spinner;
	
		list = new ArrayList<HashMap<String, String>>();
      
		// The loop runs over codesArray and reads currencyArray at the same index.
		for(int i=0;i<codesArray.length;i++){
          
		try
		{
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("text1", currencyArray[i]);
			// The flag drawable is found by name, e.g. code EUR gives flag_eur; getIdentifier
			// returns 0 when no such drawable exists.
			int ident = getResources().getIdentifier("flag_" + codesArray[i].toLowerCase(), "drawable",getPackageName());
			temp.put("img1",""+ident);
			list.add(temp);
		} catch(Exception e) { }
        }	
        // Both spinners share one adapter, so they list the same rows in the same order.
        SimpleAdapter adapter = new SimpleAdapter(this,list,resID,new String[] {"img1","text1"},new int[] {R.id.img1,R.id.text1});
        spinner1.setAdapter(adapter);
        spinner2.setAdapter(adapter);
        spinner1.setOnItemSelectedListener(spinnerListener);
        spinner2.setOnItemSelectedListener(spinnerListener);

		// Position 0 stays selected if the saved code is not found in codesArray.
		spinner1.setSelection(0, false);
		String fromCurrency = myDelegate.getFromCurrency();
		// When no choice has been saved, the code falls back to a string-resource default.
		if(fromCurrency==null)
		fromCurrency = getString(R.string.defaultFromCurrency);
	
		if (fromCurrency != null)
		{
			for (int i = 0; i < codesArray.length; i++)
			{
				if (codesArray[i].equals(fromCurrency))
				{
					spinner1.setSelection(i, false);
					break;
				}
			}
		}
	
		// The target defaults to position 1, which keeps it different from the source's default of
		// 0 when no saved code matches.
		spinner2.setSelection(1, false);
		String toCurrency = myDelegate.getToCurrency();
		
			if(toCurrency==null)
				toCurrency = getString(R.string.defaultToCurrency);
		if (toCurrency != null)
		{

			for (int i = 0; i < codesArray.length; i++)
			{
				if (codesArray[i].equals(toCurrency))
				{
					spinner2.setSelection(i, false);
					break;
				}
			}
		}
	}

	
	public void doConversion()
	{
		try
		{
			// An empty or non-numeric amount throws here, and the outer catch clears the result.
			Float from = new Float(fromField.getText().toString());

			float fromRate = rateArray[spinner1.getSelectedItemPosition()];
			float toRate = rateArray[spinner2.getSelectedItemPosition()];

			// The amount is scaled by the ratio of the target rate to the source rate, e.g. 10
			// with fromRate 2 and toRate 5 gives 10 * 2.5 = 25.00, followed by the target code.
			toField.setText(numberFormat.format(from * (toRate / fromRate)) + " " + codesArray[spinner2.getSelectedItemPosition()]);
		
			// The choices are saved only after a successful conversion, both in the delegate and
			// as preferences.
			String fromCurrency = codesArray[spinner1.getSelectedItemPosition()];
			myDelegate.setFromCurrency(fromCurrency);
			STUtils.setStringPreference("ST_FROM_CURRENCY", fromCurrency, this);

			String toCurrency = codesArray[spinner2.getSelectedItemPosition()];
			myDelegate.setToCurrency(toCurrency);
			STUtils.setStringPreference("ST_TO_CURRENCY", toCurrency, this);

			try
			{
				// closes the soft keyboard after the button press
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(fromField.getWindowToken(), 0);
			}
			catch (Exception e)
			{
				STUtils.error(TAG, e.toString());
			}
		}
		catch (Exception e)
		{	
             toField.setText("");
     	}
		
	}
    /**
     * One listener serves both spinners and reruns the conversion whenever either selection
     * changes.
     */
    MyOnItemSelectedListener spinnerListener = new MyOnItemSelectedListener(this);
    
   /**
    * Keeps a reference to the converter so that each selection calls doConversion on it.
    */
   public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
  	  
		STCurrencyConvertor parentConvertor;
		 
	   public MyOnItemSelectedListener(STCurrencyConvertor parent) {
		parentConvertor = parent;		
	}

	   public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
		   parentConvertor.doConversion();
	  }

	  public void onNothingSelected(AdapterView<?> parent) {
	    // Do nothing.
	  }
     }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu1)
	{
		MenuInflater inflater = getMenuInflater();

		// An active trip with an id gets main_menu here, unlike the car-location screen, which
		// uses menu_cpl.
		if ( ( myDelegate.isInTrip() ) && ( myDelegate.getCurrentTripId() != null ) )
		{
			inflater.inflate(R.menu.main_menu, menu1);
		}
		else
		{
			inflater.inflate(R.menu.notrip_menu, menu1);
		}

		return true;
	}

	// methods inherited from super class
	public void closePage()
	{
		finish();
	}

	public void closeApp()
	{
		// Finishing with a result code lets the caller act on it; closePage finishes without
		// setting a result.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	public void backToStart()
	{
		setResult(STConstants.BACK_TO_START);
		finish();
	}

}
