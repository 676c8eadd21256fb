/*
 * Shows the itinerary results and lets the user open a row's topic or start map navigation along
 * its points. onCreate either re-renders a response saved in the state or builds POST parameters
 * from the intent extras and sends them through TingaUtil. The handler keeps the raw response in
 * result and turns it into rows stored in listaRisultati. The context menu packs a row index and a
 * point index into each item id, and onContextItemSelected unpacks them to build a map URL. Routes
 * of several points go through alertNavigazioneMultipunto, which may show a one-time notice first.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ItinerariRisultati extends Activity
{
	
	private Handler myHandler;
	/**
	 * Raw response text; it is saved with the state so a recreated activity renders it again
	 * without a new request.
	 */
	private String result;
	/**
	 * One map per shown row, read by the row index taken from the adapter item id; topic_id and
	 * mappa_nativa are read from it.
	 */
	private List<? extends Map<String, ?>> listaRisultati;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("result", result);
	}	
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		TingaUtil.mostraInfoListaRisultati(this);	
		
		if (savedInstanceState != null) 
			result = 	savedInstanceState.getString("result");
		
		final String[] keys = new String[] { "titolo", "province_attraversate", "lunghezza", 
											 "descrizione", "espandiDescrizione" };
			
		final int[] views = new int[] { R.id.titoloItinerario, R.id.provinceAttraversate, 
										R.id.lunghezza, R.id.descrizione,
										R.id.espandiDescrizione };
			
		// Campi che ci servono dal JSON per creare l'itinerario
		
		final String[] arrayCampiJSON = {"topic_id", "titolo", "descrizione", "tuo_itinerario", "time_inizio",
							  	   	     "mappa_nativa", "id", "lunghezza", "province_attraversate" };
			
		// Preparazione della gestione del messaggio
			
		myHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				// The response comes as msg.obj and is both kept and rendered, so
				// onSaveInstanceState has it from here on.
				result = msg.obj.toString();
				listaRisultati = TingaUtil.stampaRisultati(result, ItinerariRisultati.this, keys, 
						   views, R.layout.risultati_itinerari_riga,
						   arrayCampiJSON);
			}
		};
		
		// A restored response is rendered directly and no request is sent.
		if ( result != null )
			listaRisultati = TingaUtil.stampaRisultati(result, this, keys, 
					   views, R.layout.risultati_itinerari_riga,
					   arrayCampiJSON);
		else
		{
			Bundle extras = this.getIntent().getExtras();
		
			// Variabili rilevanti per gestire la richiesta
		
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
			// Aggiungiamo autenticazione
		
			TingaUtil.aggiungiParametroPostAutenticazione(nameValuePairs, this);
		
			// An id extra asks for that single itinerary, and the search extras are then ignored.
			if (extras.getString("id") != null)
			{
				TingaUtil.aggiungiParametroPost(nameValuePairs, "op", "ricerca_itinerario_specifico");
				TingaUtil.aggiungiParametroPost(nameValuePairs, "id", extras.getString("id"));
			}
			else
			{
				TingaUtil.aggiungiParametroPost(nameValuePairs, "op", "ricerca_itinerari");
			
				String fasciaLunghezza = extras.getString("fasciaLunghezza");
				TingaUtil.aggiungiParametroPost(nameValuePairs, "fascia_lunghezza", fasciaLunghezza);
			
				String keyword = extras.getString("keyword");
				TingaUtil.aggiungiParametroPost(nameValuePairs, "keyword", keyword);
			
				String listaProvince = extras.getString("listaProvince");
				String qualsiasiProvincia = getResources().getString(R.string.itinerario_estero);
			
				// The abroad label sends estero=1 instead of a province list; any other summary
				// has its spaces turned into commas, so "A B C" is sent as "A,B,C".
				if ( listaProvince.equals(qualsiasiProvincia) )
				{
					TingaUtil.aggiungiParametroPost(nameValuePairs, "estero", "1");
				}
				else
				{
					listaProvince = listaProvince.replace(" ", ",");
					TingaUtil.aggiungiParametroPost(nameValuePairs, "array_province", listaProvince);
				}
			}
			
			TingaUtil tingaUtil = new TingaUtil();
			tingaUtil.sendHttpRequest(this, myHandler, nameValuePairs);
		} // else if ( result != null )
		
	}
	
	// Operazioni aggiuntive da fare prima di creare il menu contestuale
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		
		// Recuperiamo i dati riguardanti l'elemento della lista selezionato
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Identificativo dell'elemento selezionato
	
	    int listItemId = (int)info.id;
		
		// Il campo mappa_nativa contiene il percorso dell'itinerario
		
		String url = listaRisultati.get(listItemId).get("mappa_nativa").toString();
		
		// Preparazione del menu
		
		menu.setHeaderTitle(R.string.esegui_azione);
		
		// The running counter sets the display order of every item, and its first value also gives
		// the topic item id 1.
		int contaIndice = 1;
		
		// groupId, id, order, titoloMenu
		
		menu.add(0, contaIndice, contaIndice++, R.string.visualizza_topic);
	
		// Prepariamo un vettore di coordinate usando il campo mappa	
		
		String[] arrayPunti = TingaUtil.creaArrayPuntiUrlItinerario(url);

		if ( arrayPunti != null )
		{
			// Intero itinerario (299900) e itinerario al contrario (299901)
			
			menu.add(0, 299900, contaIndice++, R.string.naviga_inizio_fine);
			// The fixed ids 299900 and 299901 are below every generated id, which starts at
			// 200100, so onContextItemSelected can tell them apart only by info not being null.
			menu.add(0, 299901, contaIndice++, R.string.naviga_fine_inizio);
			
			// Il sottomenu ha id (200 + elemento) * 1000 + 100, 
			// i punti hanno id incrementali a partire dal successivo
						
			int id = ( 200 + listItemId) * 1000 + 100;
		
			String naviga_punto = getResources().getString(R.string.naviga_punto);
			
			// The submenu header takes id (200 + row) * 1000 + 100 and its points follow, so for
			// row 3 the header is 203100 and point A is 203101.
			SubMenu subMenu = menu.addSubMenu(0, id++, contaIndice++, R.string.naviga_punto_itinerario);
			
			for (int i=0;i<arrayPunti.length;i++)
				subMenu.add(0, id++, contaIndice++, naviga_punto + " " + (char)('A' + i));
			
			// Allo stesso modo i sottomenu con base 300 (da un punto alla fine) e 400 (da un punto all'inizio)
			
			for (int base=300;base<=400;base+=100)
			{
				// The same scheme with base 300 and 400: for row 3 these headers are 303100 and
				// 403100.
				id = ( base + listItemId) * 1000 + 100;
				subMenu = menu.addSubMenu(0, id++, contaIndice++, base == 300 ? R.string.naviga_punto_fine : R.string.naviga_punto_inizio);
				for (int i=0;i<arrayPunti.length;i++)
					subMenu.add(0, id++, contaIndice++, getResources().getString(R.string.naviga_da_punto) + " " + (char)('A' + i));
			}
			
		} // if ( arrayPunti != null 
		
	} // public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	
	
	/**
	 * Opens url at once unless the userinfo flag prima_navigazione_mappa_multipunto is "1"; then a
	 * notice is shown, and both buttons open the url, the positive one after setting the flag to
	 * '0' so the notice won't appear again.
	 */
	private void alertNavigazioneMultipunto( final String url ) 
	{

		Map<String, ?> campiUtente = TingaUtil.leggiTabellaUserinfo(this, true);

		if ( campiUtente.get("prima_navigazione_mappa_multipunto").equals("1")  )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.informazione);
			builder.setMessage(R.string.alert_msg_prima_navigazione_mappa_multipunto);
			
			builder.setPositiveButton(R.string.non_mostrare_piu, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					DBHelper databaseHelper = new DBHelper(ItinerariRisultati.this);
					SQLiteDatabase db = databaseHelper.getWritableDatabase();
					
					db.execSQL("UPDATE userinfo SET prima_navigazione_mappa_multipunto = '0' WHERE _id = '1';");
					
					db.close();
					
					startActivity(TingaUtil.creaIntentUrl(url));
				}
			});
			
			builder.setNegativeButton(R.string.chiudi, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					startActivity(TingaUtil.creaIntentUrl(url));
				}
			});
	             							    
			builder.show();
		}
		else
		{
			startActivity(TingaUtil.creaIntentUrl(url));
		}	
			
		
	}
	
	// Gestione della voce selezionata nel menu contestuale
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) 
        											   item.getMenuInfo();
		
		// Identificativo dell'elemento selezionato nel menu
		
		int idElementoMenu = item.getItemId();
		
		// A null info is handled as a submenu point item, whose id alone carries the row and the
		// point.
		if (info == null)
		{
				
			int base = 0;
			
			// The range of the id gives the base; ids from 500000 up keep base 0 and are ignored
			// below.
			if ( idElementoMenu < 300000 )
				base = 200;
			else
			if ( idElementoMenu < 400000 )
				base = 300;
			else
			if ( idElementoMenu < 500000 )
				base = 400;
				
			// For id 303102 this gives 303 - 300 = row 3, and arrayIndex = 303102 - 303000 - 100 =
			// 2, point B, which is arrayPunti[1].
			int idElementoLista = idElementoMenu/1000 - base;
			int arrayIndex = idElementoMenu - (idElementoLista + base) * 1000 - 100;
			
			
			if ( base != 0 )
			{
				String url = listaRisultati.get(idElementoLista).get("mappa_nativa").toString();
				
				// Carichiamo in un array tutti i punti dell'itinerario
				
				String arrayPunti[] = TingaUtil.creaArrayPuntiUrlItinerario(url);
				
				// Caso "Naviga Punto X"
				
				if ( base == 200 )
				{
					String latLng = arrayPunti[arrayIndex-1];
					
					// A single point opens a plain map query on that point's coordinates.
					String urlMappa = "http://maps.google.com/maps?q=" + latLng;
					
					startActivity(TingaUtil.creaIntentUrl(urlMappa));
				}
				else
				if ( base == 300 )
				{
				
					String newUrl = TingaUtil.ITINERARI_URL_INI;
				
					// Costruiamo la lista dei punti dal punto selezionato fino all'ultimo
					
					for (int i=arrayIndex-1;i < arrayPunti.length;i++)
					{
						// From the chosen point to the last, joined by "+to:": with 4 points and
						// point B chosen, the route is p1+to:p2+to:p3.
						newUrl += ( (i == arrayPunti.length-1) ? arrayPunti[i] : arrayPunti[i] + "+to:" );
					}
					
					newUrl += TingaUtil.ITINERARI_URL_END;
					
					alertNavigazioneMultipunto(newUrl);
					
				} // else if ( base == 300 )
				else
				if ( base == 400 )
				{
				
					String newUrl = TingaUtil.ITINERARI_URL_INI;
					
					// Costruiamo la lista dei punti dal punto selezionato fino al primo, in ordine inverso
					
					for (int i=arrayIndex-1;i >= 0 ;i--)
					{
						// From the chosen point back to the first: choosing point C gives
						// p2+to:p1+to:p0.
						newUrl += ( (i == 0) ? arrayPunti[i] : arrayPunti[i] + "+to:" );
					}
					
					newUrl += TingaUtil.ITINERARI_URL_END;
					
					alertNavigazioneMultipunto(newUrl);
					
				} // else if ( base == 400 )
						
			}// if ( base != 0 )
		}
		else
		{
			int idElementoLista = (int) info.id;
			
			if ( idElementoMenu == 1 )
			{
				String topic_id = listaRisultati.get(idElementoLista).get("topic_id").toString();
			
				Intent intent = TingaUtil.creaIntentTopic(topic_id);
				startActivity(intent);
			}
			else
			// Se id = 299900 allora navigazione dell'intero itinerario
			if ( idElementoMenu == 299900 )
			{
				String url = listaRisultati.get(idElementoLista).get("mappa_nativa").toString();
				
				alertNavigazioneMultipunto(url);
			}
			else
			if ( idElementoMenu == 299901 )
			{
				String url = listaRisultati.get(idElementoLista).get("mappa_nativa").toString();
				
				String arrayPunti[] = TingaUtil.creaArrayPuntiUrlItinerario(url);
				
				if ( arrayPunti != null )
				{
					String newUrl = TingaUtil.ITINERARI_URL_INI;
				
					// Costruiamo la lista dei punti della nuova mappa multipunto in ordine inverso
				
					for (int i=arrayPunti.length-1;i >= 0 ;i--)
					{
						// The whole route reversed: with 3 points it is p2+to:p1+to:p0, placed
						// between the same URL start and end as the other routes.
						newUrl += ( (i == 0) ? arrayPunti[i] : arrayPunti[i] + "+to:" );
					}
				
					newUrl += TingaUtil.ITINERARI_URL_END;
						
					alertNavigazioneMultipunto(newUrl);
				} // if ( arrayPunti != null )
			}
		}
		
		// The superclass result is returned for every item, including the ones handled above.
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Dialog creation is delegated to TingaUtil with this activity as context.
		return TingaUtil.creaDialog(id, this);
	}

	// Menu opzioni
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	
    	return TingaUtil.onCreateOptionsMenuGenerico(menu, this); 
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		super.onPrepareOptionsMenu(menu);
		
		return TingaUtil.onPrepareOptionsMenuGenerico(menu, this); 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		return TingaUtil.onOptionsItemSelectedGenerico(item,this); 
    }

}
