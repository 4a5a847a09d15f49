/*
 * Edits an existing address or builds a new one from five text fields in a dialog. newInstance
 * stores the given address in the arguments, and onCreate reads it back into the address field.
 * onCreateView fills the form from that address and wires the confirm button. On confirm, the
 * values are written into the address or into a new TLAddress, and the dialog closes.
 */
package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.utils.ErrorUtils;

/**
 * Helper dialog fragment to add a new address
 * 
 */
public class NewAddressDialogFragment extends DialogFragment 		{
	
	/**
	 * Bundle key under which the address is passed in and, for a newly built address, stored back.
	 */
	public static final String ADDRESS = "address";
	public static final String TITLE = "title";
	
	/**
	 * Read from the arguments in onCreate; stays null when no address was passed, and the form
	 * then starts empty.
	 */
	private TLAddress address = null;

	/**
	 * A null address is allowed and leads to the create path on confirm.
	 */
	public static NewAddressDialogFragment newInstance(TLAddress address) {
		NewAddressDialogFragment dialog = new NewAddressDialogFragment();
		Bundle b = new Bundle();
		b.putSerializable(ADDRESS, address);
		dialog.setArguments(b);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		address = (TLAddress) getArguments().getSerializable(ADDRESS);
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	   getDialog().setTitle(R.string.newAddress_add);
		 
    
	        View v = inflater.inflate(R.layout.new_address, container, false);
	        final EditText type = (EditText) v.findViewById(R.id.editText1);
	        final EditText street = (EditText) v.findViewById(R.id.editText2);
	        final EditText postalCode = (EditText) v.findViewById(R.id.editText3);
	        final EditText city = (EditText) v.findViewById(R.id.editText4);
	        final EditText country = (EditText) v.findViewById(R.id.editText5);

	        // Prefills only when an address was passed; otherwise all five fields start empty.
	        if ( address != null ) {
	        	type.setText(address.getType());
	        	street.setText(address.getStreet());
	        	postalCode.setText(address.getPostalCode());
	        	city.setText(address.getCity());
	        	country.setText(address.getCountry());
	        }
	        getDialog().setCancelable(true);

	        v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	  
	            	
	            	// All five fields must be non-empty; a single space counts as filled because
	            	// the text is not trimmed.
	            	if ( type.getText().length() > 0 &&
	            		 street.getText().length() > 0 &&
	            		 postalCode.getText().length() > 0 &&
	            		 city.getText().length() > 0 &&
	            		 country.getText().length() > 0) {
	            		
	            		// An existing address whose string form is non-empty is updated field by
	            		// field; any other case builds a new one.
	            		if ( address != null && !"".equals(address.toString())) {
	            			address.setType(type.getText().toString());
	            			address.setStreet(street.getText().toString());
	            			address.setPostalCode(postalCode.getText().toString());
	            			address.setCity(city.getText().toString());
	            			address.setCountry(country.getText().toString());
	            		} else {
		                	// The constructor takes street, city, postal code, country, type in
		                	// that order, which differs from the form order; the two nulls leave
		                	// those slots unset.
		                	address = new TLAddress(null,
		                			street.getText().toString(),
		                			city.getText().toString(),
		                			null,
		                			postalCode.getText().toString(),
		                			country.getText().toString(),
		                			type.getText().toString());
		                	// Writes the new address back into the arguments under ADDRESS,
		                	// replacing the one read in onCreate.
		                	getArguments().putSerializable(ADDRESS, address);
	            		}

	                    // Dismisses only after valid input; invalid input keeps the dialog open
	                    // and shows an info message.
	                    dismiss();
	            	} else {
	            		ErrorUtils.showInfo(getFragmentManager(), R.string.newEvent_fillout);
	            	}
	            }
	        });

	        return v;
	    }
	
}
