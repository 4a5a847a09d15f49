/*
 * Models a message read from a rem XML element with Simple XML. The four attributes fill tid, oid,
 * dat and dep, and each inline txt child becomes a Txt whose val is unescaped by its @Commit hook
 * after parsing. id, agency and read are not XML-mapped. Columns gives the table and column names,
 * and getText exposes only the first txt entry.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name="rem")
public class TAMessage implements Serializable {
	private static final String TAG = "TL.TAMessage";
	private static final long serialVersionUID = 6588989514144214417L;

	public int id;
	public TLTravelAgency agency;
	@Attribute(required=false)
	public String tid;
	@Attribute(required=false)
	public String oid;
	@Attribute(required=false)
	public String dat;
	@Attribute(required=false)	
	public String dep;
	public boolean read;
	/**
	 * Inline means the txt elements sit directly under rem with no wrapper element; required=false
	 * lets a message without text parse into the empty list.
	 */
	@ElementList(inline=true,required=false)
	List<Txt> txt = new ArrayList<TAMessage.Txt>();
	
	
	@Root(name="txt")
	static class Txt implements Serializable {
		private static final long serialVersionUID = 7046592352702595381L;
		@Attribute(required=false)
		public String val;
		@Attribute(required=false)
		public String md5;		
		/**
		 * Simple XML calls this after the attributes are set, so val holds unescaped text from
		 * then on; md5 is kept exactly as read.
		 */
		@Commit
		public void afterRead() {
			val = Utils.unescape(val);
		}
	}
	
	/**
	 * An inner class, yet its String constants can be read as TAMessage.Columns.X because they are
	 * compile-time constants; the private constructor blocks instances.
	 */
	public class Columns implements BaseColumns {
		
		public static final String TABLE_NAME = "tamessage";
		public static final String AGENCY = "agency";
		public static final String TID = "tid";
		public static final String OID = "oid";
		public static final String DAT = "dat";
		public static final String DEP = "dep";
		public static final String READ = "read";
		public static final String VAL = "val";
		public static final String MD5 = "md5";
		
		private Columns() {
			
		}
		
	}
	
	/**
	 * Copies only the header fields; txt is not copied, so the copy starts with an empty text list
	 * and getText on it returns "".
	 */
	public TAMessage copy() {
		TAMessage result = new TAMessage();
		result.id = id;
		result.agency = agency;
		result.tid = tid;
		result.oid = oid;
		result.dat = dat;
		result.dep = dep;
		result.read = read;

		return result; 
	}
	
	public String toString() {
		return "TAMessage [id="+id+", agency="+agency+", tid="+ tid+", oid="+oid+", dat="+dat+", dep="+dep+", read="+read+"]";
	}
	
	/**
	 * Builds a sample message with fixed ids and dates and one text entry. Counter 100 gets a
	 * different text from every other counter, and md5 is the digest of whichever text was chosen.
	 */
	public static TAMessage dummy(int counter, TLTravelAgency agency) {
		TAMessage result = new TAMessage();
		result.id = counter;
		result.agency = agency;
		result.tid = "12345";
		result.oid = "0815";
		result.dat = "2012-02-01";
		result.dep = "2012-01-15";
		
		result.txt.add(new Txt());
		
		if (counter==100) {
			result.txt.get(0).val = "At vero eos et accusam et justo duo dolores et ea rebum. Stet clita kasd gubergren, no sea takimata sanctus est Lorem ipsum dolor sit amet.";
		} else {
			result.txt.get(0).val = "Lorem ipsum dolor sit amet, consetetur sadipscing elitr, sed diam nonumy eirmod tempor invidunt ut labore et dolore magna aliquyam erat, sed diam voluptua.";
		}
		result.txt.get(0).md5 = Encrypt.md5(result.txt.get(0).val);
		return result;
	}
	
	/**
	 * Returns "" when there are no texts, and otherwise only the first entry's val, which can be
	 * null if that attribute was absent.
	 */
	public String getText() {
		return txt.isEmpty() ? "" : txt.get(0).val;
	}
}
