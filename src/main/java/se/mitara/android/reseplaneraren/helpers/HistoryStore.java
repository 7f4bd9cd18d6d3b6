/*
 * Stores recent search points as a JSON array under the "history" key of a private preferences
 * file, with the newest entry last, which is the top of the stack. Every load first migrates a
 * Java-serialized stack from the private "history" file, if one is present, and then empties that
 * file. addToHistory and removeFromHistory read the whole list, change it and write the whole list
 * back. getRecentPoints returns the list newest first, capped at 25.
 */
package se.mitara.android.reseplaneraren.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.travelplan.location.SearchLocation;
import se.mitara.android.reseplaneraren.travelplan.location.SearchLocationLegacy;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class HistoryStore 
{
	/**
	 * Pops from the top, so the newest points come first. For example, 40 saved points of which 30
	 * are stops give the 25 newest stops when stopOnly is true.
	 */
	public static ArrayList<Point> getRecentPoints(Context context, boolean stopOnly)
	{
		Stack<Point> history = loadHistory(context);
		ArrayList<Point> ret = new ArrayList<Point>();
		while(!history.empty())
		{
			Point pop = history.pop();
			if(stopOnly)
			{
				if(pop.type.equals(Point.STOP_AREA))
					ret.add(pop);
			}
			else
				ret.add(pop);
			if(ret.size() == 25)
				break;
		}
		return ret;
	}
	
	public static Stack<Point> loadHistory(Context context) 
	{
		Stack<Point> result;

		Stack<Point> oldHistory = readHistoryFile(context);
		// saveHistory replaces the stored JSON completely, so any history already in preferences
		// is overwritten by the file's contents. Writing an empty stack back stops the migration
		// from running again.
		if(!oldHistory.isEmpty())
		{
			saveHistory(context, oldHistory);
			writeHistoryFile(context, new Stack<Point>());
		}

		try
		{
			SharedPreferences preferences = context.getSharedPreferences("history", Context.MODE_PRIVATE);
			// A missing key yields "[]", which is an empty stack.
			String history = preferences.getString("history", "[]");
			result = new Stack<Point>();
			JSONArray json = new JSONArray(history);
			for(int i = 0; i < json.length(); i++) {
				JSONObject jsonObject = json.getJSONObject(i);
				Point sl = new Point();
				// Each field reads the long key first and falls back to the alternate one-letter
				// key. If both are absent, the Point keeps its default value.
				if (jsonObject.has("id")) sl.id = jsonObject.getString("id");
				else if (jsonObject.has("g")) sl.id = jsonObject.getString("g");
				if (jsonObject.has("name")) sl.name = jsonObject.getString("name");
				else if (jsonObject.has("h")) sl.name = jsonObject.getString("h");
				if (jsonObject.has("type")) sl.type = jsonObject.getString("type");				
				else if (jsonObject.has("i")) sl.type = jsonObject.getString("i");
				if (jsonObject.has("x")) sl.x= jsonObject.getString("x");
				else if (jsonObject.has("j")) sl.x= jsonObject.getString("j");
				if (jsonObject.has("y")) sl.y = jsonObject.getString("y");
				else if (jsonObject.has("k")) sl.y = jsonObject.getString("k");
				result.push(sl);				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any parse error discards the whole history rather than returning the entries read so
			// far.
			result = new Stack<Point>();
		}
		return result;
	}	
	
	private static void saveHistory(Context context, Stack<Point> history) 
	{
		JSONArray json = new JSONArray();
		for(int i= 0; i < history.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			// Elements are tested by their runtime class because a stack read from the old file is
			// cast without checking its contents. An element of any other class is stored as an
			// empty JSON object.
			Object sl = history.get(i);
			if (sl instanceof Point)
			{
				Point o = (Point)sl;
				try
				{
					jsonObject.put("id", o.id);
					jsonObject.put("name", o.name);
					jsonObject.put("type", o.type);
					jsonObject.put("x", o.x);
					jsonObject.put("y", o.y);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else if (sl instanceof SearchLocation)
			{
				SearchLocation o = (SearchLocation)sl;
				try
				{
					jsonObject.put("id", o.id);
					jsonObject.put("name", o.name);
					jsonObject.put("type", o.type);
					jsonObject.put("x", o.coordinateX);
					jsonObject.put("y", o.coordinateY);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else if (sl instanceof SearchLocationLegacy)
			{
				SearchLocationLegacy o = (SearchLocationLegacy)sl;
				try
				{
					jsonObject.put("id", o.id);
					jsonObject.put("name", o.name);
					jsonObject.put("type", o.type);
					jsonObject.put("x", o.coordinateX);
					jsonObject.put("y", o.coordinateY);					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			json.put(jsonObject);
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("history", Context.MODE_PRIVATE).edit();
		editor.putString("history", json.toString());
		editor.commit();
	}
	
	public static void addToHistory(Context context, Point search) 
	{
		Stack<Point> history = loadHistory(context);
		// Duplicates are found with Point's equals, so an equal older entry moves to the top
		// instead of appearing twice.
		if(history.contains(search))
			history.remove(search);
		history.push(search);
		saveHistory(context, history);
	}
	
	@SuppressWarnings("unchecked")
	private static Stack<Point> readHistoryFile(Context appContext)
	{		
		Object o = null;
		FileInputStream fis = null;
		try
		{
			fis = appContext.openFileInput("history");
			ObjectInputStream ois = new ObjectInputStream(fis);
			o = ois.readObject();
			// Any Stack is accepted without checking the types of its elements.
			if(o instanceof Stack<?>)
			{
				return (Stack<Point>)o;
			}			
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}		
		catch(IOException e)
		{
			e.printStackTrace();
		} 
		catch (ClassCastException e)
		{
			try {
				Stack<SearchLocation> oldStack = (Stack<SearchLocation>)o;
				Stack<Point> converted = new Stack<Point>();
				Iterator<SearchLocation> i = oldStack.iterator();
				while (i.hasNext()){
					SearchLocation s = i.next();
					Point p = new Point();
					p.id = s.type;DebugLog.log("id: " + s.type);
					p.name =s.coordinateX;DebugLog.log("name: " + s.coordinateX);
					p.type = s.coordinateY;DebugLog.log("type: " + s.coordinateY);
					p.x = s.reserved1;DebugLog.log("x: " + s.reserved1);
					p.y = s.reserved2;DebugLog.log("y: " + s.reserved2);
					converted.push(p);
				}
				return converted;
			}
			catch (Exception cce){			
				try {
					Stack<SearchLocationLegacy> oldStack = (Stack<SearchLocationLegacy>)o;
					Stack<Point> converted = new Stack<Point>();					
					Iterator<SearchLocationLegacy> i = oldStack.iterator();
					while (i.hasNext()){
						SearchLocationLegacy s = i.next();
						Point p = new Point();
						p.id = s.type;DebugLog.log("id: " + s.type);
						p.name = s.coordinateX;DebugLog.log("name: " + s.coordinateX);
						p.type = s.coordinateY;DebugLog.log("type: " + s.coordinateY);
						p.x = s.reserved1;DebugLog.log("x: " + s.reserved1);
						p.y = s.reserved2;DebugLog.log("y: " + s.reserved2);
						converted.push(p);
					}
					return converted;
				}
				catch (Exception e2){
					e2.printStackTrace();
				}			
			}
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			Utils.closeQuietly(fis);
		}
		// A missing file, a read error or a non-Stack object all yield an empty stack, which
		// loadHistory treats as nothing to migrate.
		return new Stack<Point>();
	}
	
	private static void writeHistoryFile(Context appContext, Stack<Point> history)
	{
		FileOutputStream fos = null;
		try
		{
			fos = appContext.openFileOutput("history", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(history);
			oos.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(java.io.IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			Utils.closeQuietly(fos);
		}
	}
	
	public static void removeFromHistory(Context context, Point search)
	{
		Stack<Point> history = loadHistory(context);
		if(history.contains(search))
			history.remove(search);
		// The list is rewritten even when nothing matched.
		saveHistory(context, history);
	}
}
