/*
 * Shows one contact's name, phone numbers, photo with a parallax scroll, and a favorite star, plus
 * buttons to edit the contact or act on it. The contact comes from the fragment arguments, from a
 * bundle saved under "dataKey", or later from updateContact, which refreshes the same views in
 * place. The call, SMS and IMS buttons sanitize phoneNumber and send it in a local broadcast for
 * the dialer. A local receiver for dialpad intents is registered when the view is created and
 * unregistered when it is destroyed. Without a contact, the view is built with empty fields.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.util.AppVisibilityTracker;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements View.OnClickListener{
	private View rootView;
	private TextView nameView;
	private Bundle arguments;
	ParallaxScrollView scrollView;
	private ImageButton favButton = null;
	private ImageButton editButton = null;
	private String contactName = null;
	/**
	 * Becomes -1 when the bundle has no _ID entry.
	 */
	Long contactId = null; 
	/**
	 * onClick strips every non-digit from this before broadcasting it.
	 */
	String phoneNumber = "";
	private LinearLayout optionsLayout = null;
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;
	private Bitmap contactPhoto = null;
	private Handler mainHandler;
	/**
	 * Static flag that updateContact sets to true; it is shared by every instance.
	 */
	public static boolean argumentsChanged = false;
	public static boolean noArguments;
	private ImageView contactImage;

    private ListView phoneNumberList;

    @Override
    public final void onStart() {
        super.onStart();
    }

    @SuppressLint("NewApi")
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.phonebook_show_details, container, false);
        // The bundle from getArguments() wins, and the saved "dataKey" bundle is used only when it is null.
        // noArguments is static, so it reflects the last instance created.
        Bundle data = null;
        if(getArguments()!=null){
        	data = getArguments();
        }
        else if (savedInstanceState != null){
        	data = savedInstanceState.getBundle("dataKey");
        }
        noArguments = (data == null);
        if(!noArguments){
        	arguments = data;
        	contactName = arguments.getString("name");
    		contactId = Long.valueOf(arguments.getLong(ContactsContract.Contacts._ID, -1));
        }
        // The handler is bound to the main looper, so anything posted to it runs on the UI thread.
        mainHandler = new Handler(getActivity().getMainLooper());
        
        optionsLayout = (LinearLayout) rootView.findViewById(R.id.show_options_layout);
        callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
        callButton.setOnClickListener(this);
        smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(this);
        imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(this);
        // The options row starts hidden, and onClick hides it again after each action.
        optionsLayout.setVisibility(View.GONE);
        // Registered here and unregistered in onDestroyView, so keep the two paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        
        nameView = (TextView) rootView.findViewById(R.id.display_name);
        phoneNumberList = (ListView) rootView.findViewById(R.id.phoneno);
        favButton = (ImageButton) rootView.findViewById(R.id.fav);
        editButton = (ImageButton) rootView.findViewById(R.id.edit);
        favButton.setOnClickListener(new FavoriteClickListener(this));
        editButton.setOnClickListener(new EditClickListener(this));
        contactImage =(ImageView) rootView.findViewById(R.id.contact_image);
        // Photo, star, name and numbers are filled only when a contact bundle was found; otherwise
        // they wait for updateContact.
        if(!noArguments){
        	scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
            loadContactPhoto();
        }
        if(!noArguments){
        	updateFavoriteButton();
    		// The id is passed as its decimal string, so 42 becomes "42".
    		ArrayList listItem = ContactUtils.getPhoneNumbers(getActivity(), contactId + "");
        	nameView.setText(contactName);  		
    		phoneNumberList.setAdapter(new PhoneNumberAdapter(this, getActivity(), listItem));
    	}
        return rootView;
    }
    /**
     * Any exception from the favorite lookup is logged and treated as not favorite, so the star
     * shows off.
     */
    final void updateFavoriteButton(){
    	boolean isFavorite = false;
        
    	try{
            isFavorite = ContactUtils.isFavorite(getActivity(), contactId + "");
    	}
    	catch(Exception e){
    		Log.e("ShowDetailsActivity", "Could not load favourite data. cause ("+e.getMessage() + ")");
    	}
        if(isFavorite){
        	favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        }
        else{
        	favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }
    }
    
    public void onCall(View view){
    	
    }
    public void onSMS(View view){
    	
    }
    public void onChat(View view){
    	
    }
    
    @Override
    public final void onDestroyView() {
    	// The receiver is unregistered before super.onDestroyView, while getActivity() is still
    	// available.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialpadReceiver);
        super.onDestroyView();
	}

	@Override
    public final void onResume() {
        super.onResume();
        AppVisibilityTracker.activityResumed();
    }
       
    @Override
	public void onClick(View view) {
		// remove additional characters from telephone number
	    phoneNumber = phoneNumber.replaceAll("\\D", "");
	       // Any other view id sends nothing, but the options row is still hidden.
	       switch (view.getId()){
	       case R.id.call_button:
	    	   sendDialerIntent("startcall", phoneNumber); 
	    	   Log.d("Call", phoneNumber);
	    	   break;
	       case R.id.sms_button:
	    	   sendDialerIntent("startsms", phoneNumber);
	    	   Log.d("Call", phoneNumber);
	    	   break;
	       case R.id.ims_button:
	    	   sendDialerIntent("startims", phoneNumber);
	    	   Log.d("Call", phoneNumber);
	    	   break;
	       }
	       optionsLayout.setVisibility(View.GONE);
	}
    
    
    /**
     * The action name is used as the extra key and the number as its value, on one fixed intent
     * action.
     */
    private void sendDialerIntent(String action, String phoneNumber){
    	Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    	intent.putExtra(action, phoneNumber);
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
	
    /**
     * Created at field initialization, so it exists before onCreateView registers it.
     */
    private BroadcastReceiver dialpadReceiver = new DialpadIntentReceiver(this);

	private void loadContactPhoto(){
		
		// Devices newer than ICE_CREAM_SANDWICH (API level 14) use getContactPhoto, and older ones
		// use the legacy lookup.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			contactPhoto = ContactUtils.getContactPhoto(getActivity(), contactId) ;
		}else{
			contactPhoto = ContactUtils.getContactPhotoLegacy(getActivity(), contactId);
		}
       // The placeholder image is used when no photo is found.
       if (contactPhoto != null){
    	   contactImage.setImageBitmap(contactPhoto);
       } else {
    	   contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
       }
       // scrollView is set in onCreateView only when arguments existed, so a contact passed later through
       // updateContact must look it up here.
       if(scrollView == null){
			scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView) ;
		  }
		// The image becomes the parallax layer every time a photo is loaded.
		scrollView.setParallaxImage(contactImage);
	}
	/**
	 * Swaps in a new contact without recreating the view. onCreateView must already have run so that
	 * nameView and phoneNumberList are set.
	 */
	public final void updateContact(Bundle newArguments){
    	argumentsChanged = true;    	
    	arguments = newArguments;
    	contactName = newArguments.getString("name");
		// A missing _ID yields -1, the same default onCreateView uses.
		contactId = Long.valueOf(newArguments.getLong(ContactsContract.Contacts._ID, -1));
		updateFavoriteButton();
		ArrayList listItem = ContactUtils.getPhoneNumbers(getActivity(), contactId + "");
    	nameView.setText(contactName);  		
		phoneNumberList.setAdapter(new PhoneNumberAdapter(this, getActivity(), listItem));
		// The photo is loaded last, after the star, name and number list are refreshed.
		loadContactPhoto();
    	
    }
    @Override
    public final void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The bundle is saved only when present, so a recreated fragment with no arguments can
    	// still restore its contact.
    	if(arguments!=null){
    		// Stores the current contact, including one set by updateContact, so onCreateView can
    		// read it back under "dataKey".
    		outState.putBundle("dataKey", arguments);
    	}

    }
}
