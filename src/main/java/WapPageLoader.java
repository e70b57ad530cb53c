/*
 * Loads one page on its own thread: run repeats fetchPage until no restart or continuation is
 * pending, then shows either the built page or the start page. Each attempt follows one of two
 * paths chosen by isWapMode: a direct HTTP GET or POST to the page URL, whose reply is routed by
 * Content-Type (WML to WmlPageBuilder, images shown, other text re-requested on the server path),
 * or an XML POST to a server host, whose binary reply holds headers, control bytes and typed
 * blocks read by readPackets. Text blocks are tag streams decoded by parseStream, which drives the
 * PageBuilder and keeps form, list, link and font state across tags. The connection fields are
 * opened by postRequest or fetchWapPage and then openInput or openWapResponse, before headers or
 * bodies are read, and closeConnection releases them after every attempt. Redirect headers and WML
 * forward or timer requests set restartRequested and rewrite the request fields, so the next turn
 * of run's loop fetches the new target.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class WapPageLoader implements Runnable
{
	/**
	 * Set once the bookmark store has been wiped during an attempt, so handleProperty deletes it
	 * only before the first favorec value; splitFragment clears it at the start of each attempt.
	 */
	private boolean bookmarksCleared;
	/**
	 * True when the reply's page URL starts with BrowserUtils.startPageCommand; the raw body is
	 * then buffered into session.inputStream, and run calls showStartPage instead of display.
	 */
	private boolean isStartPage;
	/**
	 * Set by a directwap header before the WAP-path retry; dispatchByContentType and parseWml
	 * clear it and stop, instead of handing the page back to the server path a second time.
	 */
	private boolean isRedirectPending=false;
	/**
	 * True between the open and close of tag 2, so text tags in between become session.title
	 * instead of page text.
	 */
	private boolean inTitle;
	/**
	 * When true, buildRequestXml adds var="true" to the uri element.
	 */
	private boolean isVariable;
	private boolean addToHistory;
	private boolean suppressProgress;
	public boolean isWapMode;
	/**
	 * Asks run for another attempt; set by redirect and directwap headers, by
	 * dispatchByContentType for non-WML text, and by WML forward or timer requests.
	 */
	private boolean restartRequested;
	/**
	 * recordsHistory and recordsPage are only turned on by the third constructor; they gate
	 * history saving, traffic stats and storing the reply's page URL.
	 */
	private boolean recordsHistory;
	private boolean recordsPage;
	public boolean useCachedPage;
	/**
	 * Polled between steps and inside the read loops; run sets it true once it finishes.
	 */
	public boolean cancelled;

	/**
	 * Running traffic estimate added to SettingsStore at the end of run; strings are counted at
	 * two bytes per char, and some fields use fixed guesses, so it is not the exact wire count.
	 */
	private int bytesTransferred;
	/**
	 * Value of the server's remain header. If it is exactly 1 and a reqid was also given, run
	 * makes another attempt that sends the same reqid.
	 */
	private int remainCount=0;
	private int photoBytes;
	private int photoCount;
	private int photoTotal;
	/**
	 * Bit 1 is set inside links, bit 2 by tag 30, and bit 4 when tag 30 opens while bit 1 is set;
	 * the flags are passed to each renderer call.
	 */
	private int styleFlags;
	/**
	 * -1 means no explicit color; tag 38 sets it from its first int attribute, and closing tag 38
	 * resets it.
	 */
	private int textColor=-1;
	
	/**
	 * Body length: read from the text block header on the server path, and from
	 * HttpConnection.getLength on the WAP path.
	 */
	private long contentLength;
	
	private String sourceUrl;
	/**
	 * Current target and form settings; handleRedirect and handleRefresh overwrite them for the
	 * next attempt, and run nulls them at the end.
	 */
	private String url, formMethod, formEnctype, formCharset;
	/**
	 * Media type without parameters, as returned by BrowserUtils.parseMimeType or passed to
	 * setInput.
	 */
	private String contentType="";
	private String referer;
	/**
	 * reqid header from the server; buildRequestXml sends it back when SettingsStore.secondLink is
	 * set, and any fresh start sets it to null.
	 */
	private String requestId;
	/**
	 * Server host and path used by postRequest; a session.redirectHost longer than five chars
	 * replaces host.
	 */
	private String host, path;
	private String pendingAnchor;
	/**
	 * fragment is the part after '#' taken off url by splitFragment and re-appended to the page
	 * URL read by readControlBytes.
	 */
	private String statusText, fragment;

	private NameValue[] formParams;
	/**
	 * Fonts saved by pushFont for nested bold, italic and underline; parseStream starts a fresh
	 * stack for each text block.
	 */
	private Stack fontStack;
	private Slot slot=null;
	/**
	 * SettingList open between the open and close of tag 41; it is passed to links, inputs and
	 * selects created in between.
	 */
	private SettingList pendingBlock=null;

	private Browser session;
	public PageBuilder renderer;
	/**
	 * Request headers passed to WmlPageBuilder.load; WML forward and timer requests replace them.
	 */
	private Hashtable headers;
	
	public Font currentFont;

	/**
	 * Shared connection state: the request methods open these fields, the read methods consume
	 * them, and closeConnection closes and nulls all of them.
	 */
	private HttpConnection connection=null;
	private OutputStreamWriter requestWriter=null;
	private DataInputStream dataIn=null;
	private InputStream rawIn=null;
	
	/**
	 * Bound on attempts in run. The loop tests attemptCount after incrementing it, so the default
	 * of 10 allows up to 11 attempts, and a value of 1 allows exactly one attempt after the first.
	 * Redirect headers and content fallbacks lower it to 1, and WML timers raise it to 100000.
	 */
	public int maxRetries=10;
	
	/**
	 * Stores the request and creates a PageBuilder tied to this loader; history and page recording
	 * stay off unless the third constructor is used.
	 */
	public WapPageLoader(Browser browser, String url, String method, String enctype, 
		NameValue[] formData, String charset, String referer, String host, 
		String path, Hashtable reqHeaders, boolean isWapMode)
	{
		this.url = url;
		formMethod= method;
		formEnctype= enctype;
		formParams= formData;
		formCharset= charset;
		this.referer= referer;
		this.host= host;
		this.path= path;
		session = browser;
		
		currentFont = session.font;
		renderer = new PageBuilder(session, this);
		recordsHistory = false;
		recordsPage = false;
		this.isWapMode = isWapMode;
		this.headers=reqHeaders;
	}
	
	/**
	 * Same as the main constructor, with no request headers.
	 */
	public WapPageLoader(Browser browser, String url, 
		String formMethod, String formEnctype, 
		NameValue[] formData, String formCharset, 
		String referer, String host, 
		String path, boolean isWapMode)
	{
		this(browser,url,formMethod,formEnctype,formData,formCharset,referer,host,path,null, isWapMode);
	}
	
	/**
	 * Also records history and the page: the previous page is saved, addHistory is called after
	 * parsing, and currentPageUrl is updated from the reply.
	 */
	public WapPageLoader(Browser browser, String url, String formMethod, 
		String formEnctype, NameValue[] formData, String formCharset, 
		String referer, boolean addToHistory, boolean isVariable,
		String host, String path, Hashtable reqHeaders, boolean isWapMode)
	{
		this(browser,url,formMethod,formEnctype,formData,formCharset,referer,host,path,reqHeaders, isWapMode);

		this.addToHistory=addToHistory;
		this.isVariable=isVariable;
		recordsHistory=true;
		recordsPage=true;
	}
	
	/**
	 * Thread body that runs the whole load, then releases state so the loader cannot be reused.
	 */
	public final void run()
	{
		isStartPage=false;
		requestId=null;
		// Kept so each server-path attempt starts from the URL the loader was created with;
		// WAP-path attempts keep whatever URL redirects or timers wrote.
		String originalUrl=this.url;
		slot = null;
		cancelled=false;
		int attemptCount=0;
		System.gc();

		try {
			session.ensureMemory(0L);
			do {
				attemptCount++;
				restartRequested=false;
				// WAP attempts reset the renderer before fetching instead of restoring the URL.
				if(!isWapMode) this.url=originalUrl;
				else {
				renderer.reset();}
				fetchPage();
				// Closed after every attempt, so each turn of the loop opens its own connection.
				closeConnection();
			} while(attemptCount<=maxRetries && (restartRequested || (remainCount==1 && requestId!=null && !cancelled)));

			// The start page is shown from session.inputStream, which fetchPage filled with the
			// raw body.
			if(!isStartPage) {
				renderer.display();
			} else session.showStartPage(false);

		} catch(OutOfMemoryError oom) {
			oom.printStackTrace();
			session.setStatus(null);
			closeConnection();
			
		} catch(ArrayIndexOutOfBoundsException AIOOBE) {}

	    // Cleanup below runs after normal completion and after either caught error.
	    session.setDocumentStatus("check");
        session.listener = null;
		// Traffic is added only for loads that record history, and only while stats collection is
		// open.
		if(recordsHistory&&!SettingsStore.trafficStatsClosed) {
            SettingsStore.addDataSize(bytesTransferred);
        }
		// A cancelled load that the session still marks as loading only redraws the canvas;
		// otherwise the menu and status line are refreshed.
		if(session.loading&&cancelled) {
			session.flushCanvas();
		} else {
			session.controller.updateMenu(1);
			session.setStatus(null);
		}

		// Drops page and request references so they can be collected; cancelled is set so any loop
		// still checking it stops.
		renderer=null;
		this.url=null;
		formCharset=null;
		formMethod=null;
		formParams=null;
		cancelled = true;
		System.gc();
	}
	
	/**
	 * One attempt: send the request, open the response, read headers, capture page state, then
	 * read the body, each step along the path chosen by isWapMode.
	 */
	public final void fetchPage()
	{
		try {
		     splitFragment();
		     int status;
		     
		     if(isWapMode) {
                status = fetchWapPage();
		     } else {
		        status = postRequest();
		     }
		     // Status 2 means nothing was sent: the attempt was cancelled, the URL was empty, or
		     // "home" was shown. Clearing reqid and remain keeps run from looping on it.
		     if(status == 2) {
		        remainCount=0;
		        requestId=null;
		        return;
		     }
             
		     // True unless this attempt continues a multi-part reply, that is unless a reqid or
		     // remain value survives from the previous attempt. Restarts clear both, so they also
		     // count as first.
		     boolean firstResponse= requestId==null&&remainCount==0;
			/* 打开连接准备数据 */
			Thread.yield();
			if(cancelled) return;
			
			session.ensureMemory(0L);

			if(isWapMode) {
			     	openWapResponse();
			} else {
			      	openInput();
			 }
			Thread.yield();
			
			if(cancelled) return; 

		 	String prevPageInfo = session.pageInfo;
			session.ensureMemory(0L);

			if(isWapMode) {
                checkWapHeaders();
            } else { 
			    readHeaders(); 
			}
            // A redirect or directwap header leaves the body unread; run's loop performs the
            // restart.
            if(restartRequested) return;
			Thread.yield();
			if(cancelled) return;

			if(firstResponse) {
	              	// Reading the page URL and reload flag overwrites session fields that
	              	// saveCurrent still needs for the old page. The new values are therefore
	              	// captured, the old ones restored, the old page saved and reset, and only then
	              	// the new values installed.
	              	String prevPageUrl = session.currentPageUrl;
	              	boolean prevReloadFlag = session.reloadFlag;
				  	if(isWapMode) {
					     setCurrentPage();
				   	} else {
				      	readControlBytes();
				  	}
				  	String newPageInfo = session.pageInfo;
                  	String pageUrl = session.currentPageUrl;
                  	boolean reloadFlag = session.reloadFlag;
                  	session.currentPageUrl = prevPageUrl;
                  	session.reloadFlag = prevReloadFlag;
                  	if(pageUrl!=null) {
				        // A reply whose page URL starts with the start-page command switches this
				        // load to the start page.
				        isStartPage = pageUrl.startsWith(BrowserUtils.startPageCommand);
				   	}
           	
                  	// The start page is never saved as the previous page in history.
                  	if(recordsHistory&&!isStartPage) {
				     	session.pageInfo = prevPageInfo;
					    session.saveCurrent();
					    session.resetPageState();
					    session.pageInfo= newPageInfo;
                  	}
                 	session.currentPageUrl = pageUrl;
                  	session.reloadFlag = reloadFlag;
             	}
             		
             	session.ensureMemory(0L);
             	
				session.setStatus("Analysis page elements...");
				if(isStartPage) {
					// The start-page body is buffered whole instead of parsed here; run hands it
					// to showStartPage.
					byte[] rawData = BrowserUtils.readStream(rawIn,0);
					session.inputStream = new ByteArrayInputStream(rawData);
				} else if(isWapMode) {
				      dispatchByContentType();
				  	} else {
				      	readPackets();
				 	}
				   	
				   session.pendingFocusId = null;
			        
		} catch(IOException IOE) {
			IOE.printStackTrace();
		} catch(OutOfMemoryError OOME) {
		} catch(ArrayIndexOutOfBoundsException AIOOBE) {
            AIOOBE.printStackTrace();
        } catch (Exception e) {
            remainCount=0;
            requestId=null;
            e.printStackTrace();
        }
	}
	
	/**
	 * Reads typed blocks from dataIn until the -1 end marker, an unknown type, cancellation or
	 * more than 1000 blocks. Types 1, 20001 and 20003 to 20005 are page text (packed for 20001,
	 * 20004 and 20005), 2 and 10010 to 10012 images, 3 to 10000 media, and 20000 a menu entry
	 * list; 10001 is read and ignored.
	 */
	public final void readPackets() throws IOException
	{
		int i=0;
		int blockType;
		// Progress is hidden when the start page is being loaded and an input stream is already
		// present.
		suppressProgress= session.currentPageUrl!=null
			&&session.currentPageUrl.startsWith(BrowserUtils.startPageCommand)
			&&session.inputStream!=null;
		
		while(true) {
		     	Thread.yield();
			session.ensureMemory(5000L);
			if(cancelled) {
				return;
			}
			
			i++;
			blockType = dataIn.readInt();
			bytesTransferred += 2;
			if(blockType==-1||cancelled) {
	               	break;
			}
			
			
			// Cap on block count; reaching it falls through to clearing reqid and remain below.
			if(i>1000) {
				break;
			}
			if(blockType == 1 || blockType==20001 || blockType==20003 || blockType==20004 || blockType==20005) {
		          boolean packed = blockType==20001||blockType==20004||blockType==20005;
		          // These three text types also set isWapMode for the rest of the load.
		          if(blockType==20003||blockType==20004||blockType==20005) {
		                isWapMode = true;
	                    }
		          readTextBlock(packed);
			} else if(blockType==2||blockType==10010||blockType==10011||blockType==10012) {
			     readPhoto();
			} else if(blockType>=3&&blockType<=10000) {
			     readMultimedia();
			} else if(blockType==10001) { 
			      
			} else if (blockType==20000) { 
				// A 20000 block starts with an int and a string that are dropped, then holds count
				// records of int, name, URL prefix, id and icon URL.
				dataIn.readInt();
				dataIn.readUTF();
				int count = dataIn.readInt();
				for(int v=0; v<count; v++) {
					dataIn.readInt();
					String name=dataIn.readUTF(); 
					String urlPrefix=dataIn.readUTF();
					int id = dataIn.readInt();
					String iconUrl=dataIn.readUTF();
					bytesTransferred
							+= (name + urlPrefix + iconUrl).length()*2
								+8;
					// The text before the first dot of the icon URL is looked up as a parent key;
					// for example "news.png" looks up "news". A URL with no dot, or one that
					// starts with a dot, gets no parent.
					int spot = iconUrl.indexOf(".");
					DataEntry parent=null;
					if(spot>0) {
						parent = session.menu.findByKey(iconUrl.substring(0, spot));
					}
					renderer.addEntry(name,
						id,urlPrefix,iconUrl,parent);
				}
			} else {
				// An unknown type stops reading but keeps reqid and remain, so run may still ask
				// for the next part.
				return;
			}
		}
		// The end marker keeps reqid and remain for a continuation; cancellation or the block cap
		// clears them so run stops.
		if(blockType==-1) {
			return;
		}
		remainCount=0;
		requestId=null;
	}
	
	private void openInput() throws IOException
	{
		session.setStatus("Open input flow...");
		rawIn = connection.openInputStream();
		dataIn = new DataInputStream(rawIn);
	}

	/**
	 * Reads an int count and that many UTF key/value pairs. ext, reqid, pageinfo and remain are
	 * stored, redirect and directwap ask run to restart, and cookie replaces the cookies stored
	 * for this URL's host and path. At most 22 pairs are read, because the check after each pair
	 * stops once i exceeds 20.
	 */
	private void readHeaders() throws IOException {
        session.setStatus("Analysis of the first information...");
        int count = dataIn.readInt();
        bytesTransferred += 4;
        String key;
        String value;
        for(int i=0; i<count; i++) {
            if(cancelled) return;
            key = dataIn.readUTF();
            bytesTransferred += key.length()*2;
            value = dataIn.readUTF();
            bytesTransferred += value.length()*2;
            if(key != null && key.equals("ext")) {
                if(value != null) {
                    session.extHeader = value;
                }
            } else if(key == null || !key.equals("remain")) {
                if(key != null && key.equals("reqid")) {
                    requestId = value;
                } else if(key != null && key.equals("redirect")) {
                    // Returns at once, leaving later pairs unread; postRequest picks up the new
                    // host from session.redirectHost on the single retry.
                    restartRequested = true;
                    session.redirectHost = value;
                    requestId=null;
                    remainCount=0;
                    maxRetries=1;
                    return;
                } else if(key != null && key.equals("pageinfo")) {
                    session.pageInfo = value;
                } else if(key != null && key.equals("directwap")) {
                    // Switches the retry to the direct WAP path, and marks isRedirectPending so
                    // that path stops instead of sending a text page back to the server.
                    restartRequested = true;
                    requestId=null;
                    remainCount=0;
                    isWapMode = true;
                    maxRetries=1;
                    isRedirectPending = true;
                } else if(key != null && key.equals("cookie")) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    KeyValuePair pair = cookieManager.parseCookie(value);
                    Vector cookieList = new Vector();
                    cookieList.addElement(pair);
                    Url u = new Url(this.url);
                    String host = u.host;
                    String path = u.path;
                    // Existing cookies for the host and path are cleared before the single parsed
                    // cookie is stored, so each cookie header replaces rather than adds.
                    cookieManager.resetCookies(host, path);
                    cookieManager.storeCookies(host, path, cookieList);
                }
            } else {
                // remain is parsed leniently; only the value 1 makes run continue.
                remainCount = BrowserUtils.parseIntSafe(value);
            }
            if(i > 20)
                break;
        }

    }
	
	/**
	 * Reads command bytes until a negative one. 0 carries the page URL, stored only when
	 * recordsPage is set; 1 carries a serial number; 2 carries the reload flag as the text "true".
	 * Other non-negative bytes have no payload and are passed over.
	 */
	private void readControlBytes() throws IOException
	{		
		// Cleared first, so the flag stays false unless command 2 sets it.
		session.reloadFlag=false;
		while(true) {
			Thread.yield();
			if(cancelled) return;
			
			byte cmd = dataIn.readByte();
			bytesTransferred++;
			String str;
			if(cmd < 0) return;
			if(cmd == 0) {
				str = dataIn.readUTF();
				if(str != null) bytesTransferred += str.length()*2;
				// For example, a request for "a.wml#top" gives fragment "top", so a reply URL "/x"
				// is stored as "/x#top".
				if(fragment!=null) str+= '#'+fragment;
				if(recordsPage) session.currentPageUrl = str;
			}else if(cmd == 1) {
				str = dataIn.readUTF();
				if(str != null) bytesTransferred += str.length()*2;
				// A serial number is stored only if none of at least five chars is held yet, and
				// only if the new one is longer than five chars.
				if((session.serialNumber == null || session.serialNumber.length() < 5) && str != null && str.length() > 5) {
					SettingsStore.setSerialNumber(str);
					session.serialNumber = str;
				}
			} else if(cmd == 2) {
				session.reloadFlag = dataIn.readUTF().toLowerCase().equals("true");
				bytesTransferred += 8;
			}
		}
	}
	
	/**
	 * Reads an int length, a UTF type and the whole payload into memory, then opens it in a
	 * PlayerScreen. If open fails, the session navigates by -1 and the player is closed.
	 */
	private void readMultimedia() throws IOException {
        int contentLength = dataIn.readInt();
        statusText = (new StringBuffer("Receive multimedia data...")).append(contentLength / 1024).append("K").toString();
        session.setStatus(statusText);
        String contentType = dataIn.readUTF();
        // The length is checked before ensureMemory and the array allocation, so a negative or
        // oversized value fails as an IOException.
        checkLength(contentLength);
        session.ensureMemory(contentLength);
        bytesTransferred += contentType.length() * 2 + 2;
        byte data[] = new byte[contentLength];
        Thread.yield();
        if(cancelled)
            return;
        dataIn.readFully(data);
        bytesTransferred += contentLength;
        Thread.yield();
        if(cancelled)
            return;
        InputStream is = new ByteArrayInputStream(data);
        session.ensureMemory(0L);
        Thread.yield();
        if(cancelled)
            return;

        session.setStatus("Being initialized data...");
        PlayerScreen player = new PlayerScreen(BrowserController.display, session);
        if(!player.open(is, contentType, true)) {
            is.close();
            is = null;
            session.navigate(-1);
            player.close();
        }
        statusText = "Initial completion";
        session.setStatus(null);
        if(is != null)
            is.close();
        System.gc();
    }

	/**
	 * Reads the text block header, which is an int and a string that are dropped, then the body
	 * length and the image count for readPhoto. The body is then parsed straight from rawIn.
	 */
	private void readTextBlock(boolean packed) throws IOException
	{
		dataIn.readInt();
		dataIn.readUTF();
		contentLength = dataIn.readInt();
		photoTotal = dataIn.readInt();
		bytesTransferred += 8;
		if(contentLength > 0L) {
			// For example, a 3000-byte body shows 3K: 3000/1024 is 2, plus one. The shorter label
			// is used when the long one is at least the content width minus two.
			statusText = new StringBuffer().append("Loaded word - ").append(contentLength / 1024L + 1L).append('K').toString();
			if(session.font.stringWidth(statusText) >= session.contentWidth - 2) {
				statusText = new StringBuffer().append("Text - ").append(contentLength / 1024L + 1L).append('K').toString();
			}
		}
		parseStream(this.rawIn, contentLength, packed);
		bytesTransferred = (int) (bytesTransferred + contentLength);
		if(recordsHistory) {
			session.addHistory(addToHistory);
		}
		// parseStream read the body through its own wrappers on rawIn, so dataIn is rebuilt on
		// rawIn before readPackets reads the next block type.
		dataIn = new DataInputStream(this.rawIn);
	}

	/* 解析页面标签流 */
	private void parseStream(InputStream stream, long length, boolean packed) throws IOException, OutOfMemoryError
	{
		// Decodes one tag stream into renderer calls. Packed bodies are read through a
		// LimitedInputStream capped at length and then inflated, and plain ones through a
		// CountingInputStream. The counter's position gives the progress percentage. Form, select,
		// option, text area, link, list and font state persist across tags until the closing tag
		// or tag 26 ends the page.
		InputStream countingIn;
		DataInputStream in;
		if(packed) {
			countingIn = new LimitedInputStream(stream, length);
			InflaterInputStream unpacked = new InflaterInputStream(countingIn);
			in = new DataInputStream(unpacked);
		} else {
			countingIn = new CountingInputStream(stream);
			in = new DataInputStream(countingIn);
		}
		SelectField select = null;
		String optionText = null;
		Setting textField = null;
		boolean inPre = false;
		String optionValue = null;
		String selectName = null;
		boolean optionSelected = false;
		boolean selectSubmitOnClick = false;
		LinkElement link = null;
		String propertyName = null;
		// Entries added by tag 51 get consecutive ids starting at 52.
		int propertyId = 52;
		int listType = -1;
		Stack listStack = null;
		Form2 form = null;
		fontStack = new Stack();
		int lastProgress = 0;
		// Five reusable text attribute slots, cleared at the start of every tag; attribute codes
		// 80 to 84 fill them.
		ByteText[] attrs = {new ByteText(null), new ByteText(null), new ByteText(null), new ByteText(null), new ByteText(null)};
		while(true) {
			Thread.yield();
			if(cancelled) {
				return;
			}
			int progress;
			// For example, length 10000 with 4200 bytes consumed gives 42. It is shown only once
			// it is at least 8 above the last shown value, or when it reaches 100.
			if(length <= 0) {
				progress = 0;
			} else if(packed) {
				progress = (int) (((LimitedInputStream) countingIn).position * 100L / length);
			} else {
				progress = (int) (((CountingInputStream) countingIn).count * 100 / length);
			}
			if(lastProgress + 8 <= progress || progress >= 100) {
				if(!suppressProgress) {
					session.showProgress(progress, statusText);
				}
				lastProgress = progress;
			}
			attrs[0].data = null;
			attrs[1].data = null;
			attrs[2].data = null;
			attrs[3].data = null;
			attrs[4].data = null;
			// The int, byte and flag attributes are allocated fresh for each tag, so values never
			// carry over from the previous tag.
			int[] intAttrs = new int[4];
			byte[] byteAttrs = new byte[2];
			boolean[] flagAttrs = new boolean[4];
			byte tag = in.readByte();
			if(Runtime.getRuntime().freeMemory() <= SettingsStore.memoryReserve + 2000L) {
				session.ensureMemory(3000L);
			}
			// tags from 60 on carry an attribute list ended by -1
			if(tag >= 60) {
				// For example, tag 64 becomes tag 4 (a link) with attributes.
				tag -= 60;
				byte attr;
				while((attr = in.readByte()) != -1) {
					// Codes 80+i fill text slot i (0 to 4), 60+i int i (0 to 3), 40+i flag i with
					// no payload (0 to 3), and 20+i byte i (0 to 1). Lower codes carry a count
					// followed by that many ints, which are skipped. Out-of-range indexes still
					// consume their payload, so the stream stays aligned; for example, code 82
					// stores a byte array in attrs[2].
					if(attr >= 80) {
						byte index = (byte) (attr - 80);
						byte[] value = BrowserUtils.readByteArray(in);
						if(index >= 0 && index < 5) {
							attrs[index] = new ByteText(value);
						}
						continue;
					}
					if(attr >= 60) {
						byte index = (byte) (attr - 60);
						int value = in.readInt();
						if(index >= 0 && index < 4) {
							intAttrs[index] = value;
						}
						continue;
					}
					if(attr >= 40) {
						byte index = (byte) (attr - 40);
						if(index >= 0 && index < 4) {
							flagAttrs[index] = true;
						}
						continue;
					}
					if(attr >= 20) {
						byte index = (byte) (attr - 20);
						byte value = in.readByte();
						if(index >= 0 && index < 2) {
							byteAttrs[index] = value;
						}
						continue;
					}
					int skipCount = in.readInt();
					// A negative count is rejected rather than treated as zero.
					if(skipCount < 0) {
						throw new IOException("Invalid attribute count: " + skipCount);
					}
					for(int k = 0; k < skipCount; k++) {
						in.readInt();
					}
				}
			}
			if(tag == 0) {
				// Text goes to the title inside tag 2, else to the current option, else to the
				// open text area (appended after any existing value), else to the renderer with
				// the current link, color, flags and font.
				byte[] raw = BrowserUtils.readByteArray(in);
				String text = BrowserUtils.decodeUtf8(raw);
				if(inTitle) {
					session.title = text;
					continue;
				}
				if(select != null) {
					optionText = text;
					continue;
				}
				if(textField != null) {
					String value;
					if((value = textField.getValue()) != null) {
						textField.setValue(new StringBuffer().append(value).append(text).toString());
						continue;
					}
					textField.setValue(text);
					continue;
				}
				renderer.addText(text, raw, link, textColor, styleFlags, currentFont);
				continue;
			}
			if(tag == 32) {
				renderer.newLine(currentFont.getHeight());
				continue;
			}
			// a negative tag closes the element
			boolean open = tag >= 0;
			if(!open) {
				tag *= -1;
			}
			// Tags 50 and 51 always read a UTF string, even when closing, so the stream stays
			// aligned. 50 names a property and 51 adds an entry under that name. Since 51 is odd,
			// it also goes through the block handling below.
			if(tag >= 50 && tag < 52) {
				String value = in.readUTF();
				if(tag == 50 && open) {
					propertyName = value;
				} else if(tag == 51 && open) {
					renderer.addEntry(propertyName, propertyId++, value);
				}
			}
			// Odd tags are block elements. beginBlock runs before the tag's state change and
			// endBlock after it, so endBlock sees the updated font and pendingBlock.
			if((tag & 1) != 0) {
				renderer.beginBlock(open, inPre, pendingBlock, tag, currentFont);
				switch(tag) {
					case 3:
						if(open) {
							form = new Form2(attrs[0].text(), byteAttrs[0] != 0, attrs[1].text(), attrs[2].text(), isWapMode);
						}
						break;
					case 5:
						if(open) {
							// Two no-break spaces per enclosing list, up to four levels; for
							// example, depth 2 gives four spaces before the line break.
							StringBuffer indent = new StringBuffer(2);
							if(listStack != null) {
								for(int level = 0; level < listStack.size() && level < 4; level++) {
									indent.append('\u00a0').append('\u00a0');
								}
							}
							renderer.addText(indent.toString(), null, null, textColor, styleFlags, currentFont);
							renderer.newLine(currentFont.getHeight());
						}
						break;
					case 7:
					case 9:
						if(open) {
							// Opening a list pushes the enclosing list type, then sets 0 for tag 7
							// or 1 for tag 9. Closing pops it, and -1 means no list is open.
							if(listType >= 0) {
								if(listStack == null) {
									listStack = new Stack();
								}
								listStack.push(new Integer(listType));
							}
							if(tag == 9) {
								listType = 1;
								break;
							}
							listType = 0;
							break;
						}
						if(listStack != null) {
							try {
								listType = ((Integer) listStack.pop()).intValue();
							} catch(Exception e) {}
							if(listStack.empty()) {
								listStack = null;
							}
							break;
						}
						listType = -1;
						break;
					case 11:
					case 13:
						if(open) {
							// Tag 13 switches to the small size. Tag 11 switches to medium when
							// the base font is small, otherwise to large. Closing either tag
							// returns to session.font, not to a pushed font.
							currentFont = Font.getFont(currentFont.getFace(), Font.STYLE_PLAIN,
									tag != 11 ? Font.SIZE_SMALL : session.font.getSize() == Font.SIZE_SMALL ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
							break;
						}
						currentFont = session.font;
						break;
					case 15:
						inPre = open;
						break;
					case 19:
						if(open) {
							// Each property tag takes its name and value from the first two text
							// slots.
							handleProperty(attrs[0].text(), attrs[1].text());
						}
						break;
					case 27:
						if(open) {
							renderer.addRule(6710886);
						}
						break;
					case 41:
						if(open) {
							pendingBlock = new SettingList();
							break;
						}
						pendingBlock = null;
						break;
					default:
						break;
				}
				renderer.endBlock(open, pendingBlock, tag, currentFont);
				continue;
			}
			switch(tag) {
				case 2:
					inTitle = open;
					continue;
				case 4:
					if(open) {
						// Flag 1 starts a link without a target. A target in attrs[0] closes
						// whatever link is open and starts one with that target, underlined by
						// pushFont.
						boolean linkSubmitOnClick = flagAttrs[0];
						if(flagAttrs[1]) {
							link = new LinkElement(pendingBlock, true, linkSubmitOnClick, isWapMode);
							styleFlags |= 1;
						}
						if(pendingAnchor != null && attrs[0].data != null && attrs[0].text() != null) {
							renderer.addAnchor(attrs[0].text());
						}
						if(attrs[0].data != null) {
							if(link != null) {
								closeLink(link);
							}
							link = new LinkElement(pendingBlock, attrs[0].data, linkSubmitOnClick, isWapMode);
							pushFont(Font.STYLE_UNDERLINED);
							styleFlags |= 1;
						}
						continue;
					}
					if(link != null) {
						// On close the link is bound to the current form, then closeLink adds its
						// region, clears bit 1 and pops the font.
						link.form = form;
						closeLink(link);
						link = null;
					}
					continue;
				case 6:
					if(open) {
						if(link != null) {
							renderer.addImage(attrs, intAttrs, byteAttrs, flagAttrs, link);
							continue;
						}
						renderer.addImage(attrs, intAttrs, byteAttrs, flagAttrs, null);
					}
					continue;
				case 8:
					if(open) {
						pushFont(Font.STYLE_BOLD);
						continue;
					}
					popFont();
					continue;
				case 10:
					if(open) {
						pushFont(Font.STYLE_ITALIC);
						continue;
					}
					popFont();
					continue;
				case 12:
					{
						if(!open) {
							continue;
						}
						// The input type in byte attribute 1 chooses the control: 0 text, 1
						// password, 2 or 3 choice, 4 or 5 button, 6 open button, 7 hidden, 8 image
						// button; other values become a button.
						byte type = byteAttrs[1];
						String label = attrs[2].text();
						String value = attrs[3].text();
						String name = attrs[4].text();
						boolean focused = false;
						// The label falls back to the name, then to the empty string.
						if(label == null) {
							label = name;
						}
						if(label == null) {
							label = "";
						}
						// The input named by session.pendingFocusId gets the form mark and is
						// focused once; the id is then cleared.
						if(name != null && session.pendingFocusId != null && session.pendingFocusId.equals(name)) {
							renderer.markForm();
							focused = true;
							session.pendingFocusId = null;
						}
						if(type == 0 || type == 1) {
							if(value == null) {
								value = "";
							}
							renderer.addTextInput(label, value, 1, intAttrs[2], intAttrs[3], type == 1 ? TextField.PASSWORD : TextField.ANY, form, pendingBlock, currentFont, flagAttrs[1], flagAttrs[0], name, flagAttrs[2]);
							if(focused) {
								try {
									TextEditor item = (TextEditor) session.pageItems.elementAt(session.itemIndex);
									// submitOnClick is switched off around activateItem and
									// restored afterwards, so focusing the field does not run its
									// submit action.
									boolean active = item.submitOnClick;
									item.submitOnClick = false;
									session.activateItem();
									item.submitOnClick = active;
								} catch(Exception e) {}
							}
							continue;
						}
						if(type == 2 || type == 3) {
							renderer.addChoice(label, value, form, flagAttrs[0], type, currentFont, name, flagAttrs[1], flagAttrs[3]);
							continue;
						}
						if(type == 4 || type == 5) {
							renderer.addButton(label, value, form, type, textColor, attrs[3].data, styleFlags, currentFont, name);
							continue;
						}
						if(type == 6) {
							renderer.addOpenButton(label, form, currentFont, textColor, styleFlags);
							continue;
						}
						if(type == 7) {
							renderer.addHiddenField(label, value, form);
							continue;
						}
						if(type == 8) {
							// For example, name "go" and label "map" add a field clientAction with
							// value "go.click" and a field "map.y" with a null value to the form.
							Setting clickField = new Setting("clientAction",
									new StringBuffer().append(name).append(".click").toString(), false);
							Setting yField = new Setting(new StringBuffer().append(label).append(".y").toString(), null,
									false);
							if(form != null) {
								form.addField(clickField);
								form.addField(yField);
							}
							Bubble button = new Bubble(form, clickField, yField);
							// With images enabled the button is drawn as an image, otherwise as
							// the text in attrs[1].
							if(SettingsStore.imageMode > 0) {
								renderer.addImage(attrs, intAttrs, byteAttrs, flagAttrs, button);
							} else {
								renderer.addText(attrs[1].text(), attrs[1].data, button, textColor, styleFlags, currentFont);
							}
							session.pageItems.addElement(button);
							continue;
						}
						renderer.addButton(label, value, form, type, textColor, attrs[3].data, styleFlags, currentFont, name);
						continue;
					}
				case 14:
					{
						if(open) {
							String label = attrs[0].text();
							// Opening a select only builds the SelectField; options and text tags
							// fill it until the close tag adds it to the renderer.
							selectName = attrs[4].text();
							if(label == null) {
								label = selectName;
							}
							if(label == null) {
								label = "";
							}
							select = new SelectField(label, flagAttrs[0]);
							if(flagAttrs[1]) {
								selectSubmitOnClick = true;
							}
							continue;
						}
						boolean focused = false;
						if(selectName != null && session.pendingFocusId != null && session.pendingFocusId.equals(selectName)) {
							renderer.markForm();
							focused = true;
							session.pendingFocusId = null;
						}
						renderer.addSelect(select, pendingBlock, form, currentFont, selectSubmitOnClick, selectName, pendingBlock);
						// After a focused select is added, it is activated only when its option
						// count differs from session.lastOptionCount, which is then reset to 0.
						if(focused && select != null && select.options != null && select.options.size() != session.lastOptionCount) {
							session.lastOptionCount = 0;
						} else {
							focused = false;
						}
						selectName = null;
						selectSubmitOnClick = false;
						select = null;
						if(focused) {
							session.activateItem();
						}
						continue;
					}
				case 16:
					if(open) {
						// The option's value and selected flag are held until it closes; its text
						// comes from the text tags in between, defaulting to "".
						optionValue = attrs[0].text();
						optionSelected = flagAttrs[0];
						continue;
					}
					if(select != null) {
						if(optionText == null) {
							optionText = "";
						}
						select.options.addElement(new Tab(select, optionText, optionValue, optionSelected));
					}
					optionValue = null;
					optionText = null;
					continue;
				case 18:
					if(open) {
						// The text area stays current until it closes, so text tags in between
						// become its value.
						String name = attrs[4].text();
						String label;
						if((label = attrs[0].text()) == null) {
							label = name;
						}
						if(name != null && session.pendingFocusId != null && session.pendingFocusId.equals(name)) {
							renderer.markForm();
							session.pendingFocusId = null;
						}
						textField = renderer.addTextArea(label, null, intAttrs[0], intAttrs[1], -1, TextField.ANY, form, pendingBlock, currentFont, flagAttrs[1], flagAttrs[0], name, flagAttrs[2]);
						continue;
					}
					if(textField != null) {
						// A text area that received no text gets "" on close, not null.
						if(textField.getValue() == null) {
							textField.setValue("");
						}
						textField = null;
					}
					continue;
				case 26:
					{
						// Closing tag 26 ends the page; opening it does nothing.
						if(open) {
							continue;
						}
						// end of page: skip what is left of the block
						if(packed) {
							// The bytes of this block not yet pulled through the limit are skipped
							// on the raw stream, so readPackets resumes at the next block type.
							// For example, limit 5000 and position 4900 skip 100 bytes.
							int remaining = (int) (((LimitedInputStream) countingIn).limit - ((LimitedInputStream) countingIn).position);
							long skipped;
							while(remaining > 0 && (skipped = stream.skip(remaining)) > 0) {
								remaining -= skipped;
							}
						}
						if(!suppressProgress) {
							session.showProgress(100, statusText);
						}
						renderer.endPage();
						return;
					}
				case 28:
					if(open) {
						byte type = byteAttrs[0];
						String label = null;
						String name = null;
						String id = null;
						// For type 0 the label, name and id come from the text slots; a missing
						// label makes the id serve as the name, and the label becomes "".
						if(type == 0) {
							label = attrs[1].text();
							name = attrs[0].text();
							id = attrs[4].text();
							if(label == null) {
								name = id;
							}
							if(label == null) {
								label = "";
							}
						}
						renderer.addLinkButton(name, label, form, type, textColor, null, styleFlags, currentFont, id);
					}
					continue;
				case 30:
					if(open) {
						styleFlags |= 2;
						if((styleFlags & 1) != 0) {
							styleFlags |= 4;
						}
						continue;
					}
					styleFlags &= ~2;
					styleFlags &= ~4;
					continue;
				case 34:
					if(open && attrs[0].data != null) {
						renderer.addAnchor(attrs[0].text());
					}
					continue;
				case 36:
					if(intAttrs[1] > 0) {
						// Only a positive int attribute 1 replaces the renderer's link color.
						renderer.linkColor = intAttrs[1];
					}
					continue;
				case 38:
					if(open) {
						textColor = intAttrs[0];
						continue;
					}
					textColor = -1;
					continue;
				case 40:
					if(open) {
						renderer.padded = true;
						if(intAttrs[0] > 0) {
							// A positive width opens a slot; closing calls endSlot even when no
							// slot was opened, with null.
							slot = renderer.beginSlot(intAttrs[0]);
						}
						continue;
					}
					renderer.padded = false;
					renderer.endSlot(slot);
					slot = null;
					continue;
				default:
					continue;
			}
		}
	}

	/**
	 * Fills the array in reads of at most 2048 bytes, advancing by what each read returns. A
	 * stream that ends early throws with the position reached; cancellation returns the partly
	 * filled array.
	 */
	private byte[] readBytes(InputStream stream, int length, int bufferHint) throws IOException, OutOfMemoryError
	{
		checkLength(length);
		byte[] data = new byte[length];
		int read;
		for(int pos = 0; pos < length; pos += read) {
			if(length - pos < 2048) {
				read = stream.read(data, pos, length - pos);
			} else {
				read = stream.read(data, pos, 2048);
			}
			if(cancelled || read == -1) {
				if(!cancelled) {
					throw new IOException("Data ended at " + pos + " of " + length);
				}
				break;
			}
		}
		return data;
	}
	
	private static void checkLength(int length) throws IOException
	{
		// Rejects negative lengths and any length above the current total heap.
		if(length < 0 || length > Runtime.getRuntime().totalMemory()) {
			throw new IOException("Invalid data length: " + length);
		}
	}

	/**
	 * Reads the payload and decodes it as an image stored in the renderer under name.
	 */
	public final void loadData(InputStream dataInputStream, String name, int dataLength, boolean pauseRequests) throws IOException, OutOfMemoryError
	{
		loadData(readBytes(dataInputStream, dataLength, pauseRequests ? 64 : -1), name, dataLength, pauseRequests);
	}

	public final void loadData(byte[] data, String name, int dataLength, boolean pauseRequests) throws IOException, OutOfMemoryError
	{
		// A zero or negative length is ignored, and so is an empty array.
		if(dataLength <= 0) {
			return;
		}
		if(data != null && data.length != 0) {
			session.ensureMemory(dataLength + 5000);
			if(name != null) {
				bytesTransferred += name.length() * 2;
			}
			bytesTransferred += data.length;
			if(cancelled) {
				return;
			}
			try {
				Image image = Image.createImage(data, 0, data.length);
				if(cancelled) {
					return;
				}
				renderer.putImage(name, image);
				return;
			} catch(IllegalArgumentException e) {
				// An undecodable image is rethrown only when the session has no fallback image;
				// otherwise it is skipped.
				if(session.fallbackImage == null) {
					throw e;
				}
				return;
			}
		}
	}

	private void splitFragment() {
		session.setStatus("Being connected network...");
		int anchorPos;
		
		if((anchorPos=url.indexOf('#')) >= 0) {
			fragment   = url.substring(anchorPos+1);
			url = url.substring(0, anchorPos);
		}
			   
		renderer.pendingAnchor = fragment;
	     bookmarksCleared = false;
	}
	
	/**
	 * Opens a POST to host and path, sets headers, writes the XML built by buildRequestXml and
	 * returns 0, or 2 when cancelled, after closing the connection.
	 */
	private int postRequest() throws IOException {
        closeConnection();
        if(remainCount==0&&requestId==null) {
            session.setStatus("Being connected network...");
        }
        if(session.redirectHost!=null&&session.redirectHost.length()>5) {
            host = session.redirectHost;
        }
        // With useMonternet set, the connection goes to a fixed address and the real host is sent
        // in X-Online-Host.
        if(SettingsStore.useMonternet) {
            connection = (HttpConnection) Connector.open((new StringBuffer("http://10.0.0.172:80")).append(path).toString());
            connection.setRequestProperty("X-Online-Host", host);
        } else {
            connection = (HttpConnection) Connector.open((new StringBuffer("http://")).append(host).append(path).toString());
        }
        session.setStatus("The multiple requests...");
        connection.setRequestMethod("POST");
        String h = session.extHeader;
        if(h != null) {
            connection.setRequestProperty("ext", h);
        }
        String useragent = BrowserUtils.userAgents[SettingsStore.uaTypeIndex];
        if(useragent != null && useragent.length() > 0) {
            connection.setRequestProperty("User-Agent", useragent);
        }
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setRequestProperty("Accept", "application/xml");
        connection.setRequestProperty("Connection", "close");
        Thread.yield();
        if(cancelled) {
            closeConnection();
            return 2;
        }
        String s = buildRequestXml();
        requestWriter = new OutputStreamWriter(connection.openOutputStream());
        requestWriter.write(s);
        requestWriter.close();
        // Counted in chars, not in encoded bytes.
        bytesTransferred += s.length();
        session.setStatus("Waiting to return data...");
        Thread.yield();
        if(cancelled) {
            closeConnection();
            return 2;
        }
        requestWriter = null;
        return 0;
    }

	/**
	 * Closes each resource in the try block and again in finally, each close guarded on its own,
	 * then nulls every field so the next attempt starts empty.
	 */
	private void closeConnection(){
		try {
			if(requestWriter != null) {
				requestWriter.close();
			}
			if(rawIn != null) {
				rawIn.close();
			}
			if(dataIn != null) {
				dataIn.close();
			}
			if(connection != null) {
				connection.close();
			}
		} catch(Exception e) {
		} finally {
			if(requestWriter != null) {
				try {
					requestWriter.close();
				} catch(Exception e) {}
			}
			if(rawIn != null) {
				try {
					rawIn.close();
				} catch(Exception e) {}
			}
			if(dataIn != null) {
				try {
					dataIn.close();
				} catch(Exception e) {}
			}
			if(connection != null) {
				try {
					connection.close();
				} catch(Exception e) {}
			}
			connection = null;
			requestWriter = null;
			dataIn = null;
			rawIn = null;
		}
		System.gc();
	}

	/**
	 * Builds one req element. Its attributes carry client settings and page state, followed by an
	 * optional cookie element, the uri, a display element with screen metrics, and an optional f
	 * element holding the form pairs.
	 */
	private String buildRequestXml() throws IOException {
        StringBuffer buf = new StringBuffer();
        
        buf.append("<req fly=\"");
        buf.append("105");
        buf.append("\" ver=\"");
        buf.append(BrowserUtils.getVersion());
        if(session.serialNumber != null && session.serialNumber.length() > 5) {
            buf.append("\" SN=\"").append(session.serialNumber);
        }
        if(session.encoding != null) {
            buf.append("\" ed=\"").append(session.encoding);
        }
        buf.append("\" fr=\"").append("java");
        buf.append("\" uz=\"").append(true);
        // resptype and reqid are sent only with secondLink set and when the current page is not
        // the start-page command.
        if(SettingsStore.secondLink && !session.currentPageUrl.equals(BrowserUtils.startPageCommand)) {
            buf.append("\" resptype=\"").append('N');
            if(requestId != null) {
                buf.append("\" reqid=\"").append(requestId);
            }
        }
        String clientVer = SettingsStore.getClientVersion();
        if(clientVer != null) {
            buf.append("\" cver=\"").append(clientVer);
        }
        buf.append("\" wap=\"").append('1');
        buf.append("\" ssize=\"").append(SettingsStore.subTextSize);
        buf.append("\" bt=\"").append(SettingsStore.browserIndex);
        buf.append("\" destip=\"").append(session.redirectHost);
        buf.append("\" ss=\"").append(SettingsStore.smallScreen);
        

		// A cached replay sends the pending entry's pageinfo; otherwise the session's current
		// pageinfo is sent, if any.
		if(useCachedPage&&session.pendingEntry.pageInfo!=null) {
		     buf.append("\" pageinfo=\"").append(session.pendingEntry.pageInfo);
		} else if(session.pageInfo!=null) {
		     buf.append("\" pageinfo=\"").append(session.pageInfo);
		}
		if(SettingsStore.proxyServer != null) {
            buf.append("\" psa=\"").append(SettingsStore.proxyServer);
        }
        if(SettingsStore.proxyPort != null) {
            buf.append("\" psp=\"").append(SettingsStore.proxyPort);
        }
        buf.append("\" dwmax=\"").append(SettingsStore.downloadLimit);
        buf.append("\" mt=\"").append(session.deviceInfo); 
        if(sourceUrl != null && sourceUrl.length() > 0) {
            buf.append("\" u=\"").append(BrowserUtils.escapeHtml(sourceUrl, true));
        }
        if(session.locale != null) {
            buf.append("\" l=\"").append(BrowserUtils.escapeHtml(session.locale, true));
        }
        buf.append("\">");
        if(url != null && url.length() > 0 && url.startsWith("http://") && (isWapMode || session.pendingEntry.isWapMode)) {
            Url u = new Url(url);
            String host = u.host;
            String path = u.path;
            CookieManager cookieManager = CookieManager.getInstance();
            String h = cookieManager.getCookieHeader(host, path);
            buf.append("<cookie>");
            if(h != null && h.length() > 0) {
                buf.append(BrowserUtils.escapeHtml(new StringBuffer(String.valueOf(h)).append("domain=").append(host).append(";path=").append(path).append(";").toString(), true));
            }
            buf.append("</cookie>");
        }
        buf.append("<uri");
        if(referer != null) {
            buf.append(" ref=\"").append(BrowserUtils.escapeHtml(referer, true)).append('"');
        }
        if(isVariable) {
            buf.append(" var=\"true\"");
        }
        boolean usePageUrl = false;
        String uri = url;
        // When a cached page is replayed with form data whose first name is not "command", the uri
        // becomes session.currentPageUrl and the form element is left out.
        if(useCachedPage && formParams != null && url != null
                && url.length() > 0 && !formParams[0].name.equals("command")) {
            usePageUrl = true;
            uri = session.currentPageUrl;
        }
        buf.append(">");
        buf.append(BrowserUtils.escapeHtml(uri, false));
        buf.append("</uri>");
        buf.append("<display").append(" width=\"").append(session.contentWidth)
                .append("\"").append(" height=\"").append(session.contentHeight)
                .append("\"").append(" images=\"").append(SettingsStore.imageMode).append("\"")
                .append(" cookies=\"").append(SettingsStore.cookies).append("\"")
                .append(" js=\"").append(SettingsStore.javascript).append("\"")
                .append(" fontw=\"").append(session.font.stringWidth("Fan"))
                .append(':').append(session.font.stringWidth("A"));
        buf.append("\"/>");
        if(formParams != null && !usePageUrl) {
            buf.append("<f");
            if(formMethod != null && formMethod.length() > 0) {
                buf.append(" method=\"").append(formMethod).append('"');
            }
            if(formEnctype != null && formEnctype.length() > 0) {
                buf.append(" enctype=\"").append(formEnctype).append('"');
            }
            if(formCharset != null && formCharset.length() > 0) {
                buf.append(" charset=\"").append(formCharset).append('"');
            }
            buf.append(">");
            for(int i = 0; i < formParams.length; i++)
            if(formParams[i] != null) {
                buf.append("<nv>");
                buf.append("<n>");
                buf.append(BrowserUtils.urlEncode(formParams[i].name));
                buf.append("</n>");
                buf.append("<v>");
                buf.append(BrowserUtils.urlEncode(formParams[i].value));
                buf.append("</v>");
                buf.append("</nv>");
            }

            buf.append("</f>");
        }
        buf.append("</req>");
        return buf.toString();
	}

	/**
	 * Image blocks are read only when images are enabled and the last text block announced a
	 * positive image count.
	 */
	private void readPhoto() throws IOException {
		/* 以图片方式 */
		if(SettingsStore.imageMode <= 0) {
			return;
		}
		if(photoTotal <= 0) {
			return;
		}
		Thread.yield();
		if(cancelled) {
			return;
		}
		int length = dataIn.readInt();
		bytesTransferred += 2;
		if(length == -1) {
			return;
		}
		photoBytes += length;
		if(!suppressProgress) {
			// For example, with photoTotal 4, the second image shows 50. With photoTotal 1, the
			// divisor is 100, so the value is the image count itself.
			session.showProgress(++photoCount * 100 / (photoTotal == 1 ? 100 : photoTotal),
					new StringBuffer().append("Photo equipment -").append(photoBytes / 1024 + 1).append("K").toString());
		}
		// The image name follows the length in the stream and is read before the payload.
		loadData(dataIn, dataIn.readUTF(), length, true);
	}

	/**
	 * Applies a page property by name; each handled name returns after its action. pt only acts on
	 * the value favoinfo, and the names after it are checked only when the name is not pt.
	 */
	public final void handleProperty(String name, String value) {
		if(name.equals("citem")) {
			SettingsStore.setRewebValue(value);
			return;
		}
		if(name.equals("pragma")) {
			session.reloadFlag = true;
			return;
		}
		if(name.equals("cver")) {
			SettingsStore.setClientVersion(value);
			return;
		}
		if(name.toLowerCase().equals("favorec")) {
			// The bookmark store is wiped before the first favorec value of an attempt, so the
			// values that follow rebuild it.
			if(!bookmarksCleared) {
				SettingsStore.deleteBookmarkStore();
				bookmarksCleared = true;
			}
			SettingsStore.importBookmark(value);
			return;
		}
		if(name.equals("pt")) {
			if(value.toLowerCase().equals("favoinfo")) {
				session.controller.setMode(1);
				return;
			}
		} else {
			if(name.equals("reg_name")) {
				SettingsStore.setRegName(value);
				return;
			}
			if(name.equals("reg_mobile")) {
				SettingsStore.setRegMobile(value);
				return;
			}
			if(name.equals("dwurl")) {
				openInBrowser(value);
				return;
			}
			if(name.toLowerCase().equals("logined")) {
				session.loginHidden = value.toLowerCase().equals("true");
				return;
			}
			if(name.toLowerCase().equals("mdiskrec")) {
				session.addDocumentEntry(value);
				return;
			}
			if(name.toLowerCase().equals("info")) {
				session.setDocumentStatus(value);
			}
		}
	}

	/**
	 * Closes the connection, then asks the platform to open target. If that throws, a notice is
	 * added to the page instead.
	 */
	private void openInBrowser(String target) {
		try {
			closeConnection();
		} catch(Exception e) {}
		try {
			session.ensureMemory(10000L);
			WebClient.instance.platformRequest(target);
			return;
		} catch(Exception e) {
			renderer.addText("Calling cell phone carrying mobile phones do not support the browser", null, null, 0, 0, session.font);
			return;
		}
	}

	/**
	 * Ends a link: adds its clickable region, clears the link bit and restores the font saved when
	 * it opened.
	 */
	private void closeLink(LinkElement link) {
		renderer.addRegion(link);
		styleFlags &= ~1;
		popFont();
	}

	private void popFont() {
		try {
			// An empty stack leaves the current font unchanged.
			currentFont = (Font) fontStack.pop();
			return;
		} catch(EmptyStackException e) {
			return;
		}
	}

	private void pushFont(int style) {
		fontStack.push(currentFont);
		// Adds the style bits to the current style, so bold inside italic gives bold italic.
		currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | style, currentFont.getSize());
	}

	/**
	 * Used for the HTTP body and for generated error cards; contentType drives
	 * dispatchByContentType.
	 */
	public final void setInput(InputStream rawIn, String type) {
		this.rawIn = rawIn;
		contentType = type;
		dataIn = new DataInputStream(this.rawIn);
	}

	/**
	 * Sends the request on the WAP path and follows redirects. It returns 0 with a response ready
	 * for openWapResponse, or 2 when the URL is empty, "home" was shown, or the attempt was
	 * cancelled.
	 */
	private int fetchWapPage() throws IOException {
		if(this.url != null && this.url.length() != 0) {
			if("home".equals(this.url)) {
				session.showStartPage(false);
				return 2;
			}
			String query = "";
			// A URL containing '$' has its variables filled from the form values. Otherwise the
			// form values become a query string, appended with '?' or '&' for non-POST requests.
			if(this.url.indexOf('$') != -1) {
				Hashtable vars = null;
				if(formParams != null) {
					vars = new Hashtable();
					for(int i = 0; i < formParams.length; i++) {
						NameValue param = formParams[i];
						vars.put(param.name, param.value);
					}
				}
				this.url = BrowserUtils.replaceVariables(this.url, vars);
			} else {
				query = BrowserUtils.buildQueryString(formParams);
			}
			session.setStatus("Access to WAP pages...");
			Thread.yield();
			if(cancelled) {
				closeConnection();
				return 2;
			}
			// A null method becomes ""; any method other than post is sent as GET.
			formMethod = formMethod == null ? "" : formMethod.toLowerCase();
			boolean post = "post".equals(formMethod);
			if(!post && query != null && query.length() > 0) {
				if(this.url.indexOf("?") != -1) {
					this.url = new StringBuffer().append(this.url).append("&").append(query).toString();
				} else {
					this.url = new StringBuffer().append(this.url).append("?").append(query).toString();
				}
			}
			int redirects = 0;
			while(true) {
				Thread.yield();
				if(cancelled) {
					closeConnection();
					return 2;
				}
				closeConnection();
				if(SettingsStore.useMonternet) {
					String[] hostPath = BrowserUtils.splitUrlHostPath(this.url);
					connection = (HttpConnection) Connector.open(new StringBuffer().append("http://10.0.0.172:80")
							.append(hostPath[1]).toString());
					connection.setRequestProperty("X-Online-Host", hostPath[0]);
				} else {
					connection = (HttpConnection) Connector.open(this.url);
				}
				Thread.yield();
				if(cancelled) {
					closeConnection();
					return 2;
				}
				if(post) {
					connection.setRequestMethod("POST");
				} else {
					connection.setRequestMethod("GET");
				}
				connection.setRequestProperty("Accept", "text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;q=0.1");
				connection.setRequestProperty("Accept-Charset", "gb2312,utf-8;q=0.7,*;q=0.7");
				String useragent;
				if((useragent = BrowserUtils.userAgents[SettingsStore.uaTypeIndex]) != null && useragent.length() > 0) {
					connection.setRequestProperty("User-Agent", useragent);
				}
				connection.setRequestProperty("Connection", "Close");
				if(referer != null && referer.length() > 0 && !"home".equals(referer)) {
					connection.setRequestProperty("Referer", referer);
				}
				Url u = new Url(this.url);
				String host = u.host;
				String path = u.path;
				CookieManager.getInstance().applyToRequest(host, path, connection);
				// A body is written only for POST with a non-empty query and no cached replay. It
				// is encoded in formCharset, else UTF-8, falling back to the platform default if
				// the charset is unsupported.
				if(!useCachedPage && post && query != null && query.length() > 0) {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					byte[] bytes;
					try {
						if(formCharset != null) {
							bytes = query.getBytes(formCharset);
						} else {
							bytes = query.getBytes("UTF-8");
						}
					} catch(UnsupportedEncodingException e) {
						bytes = query.getBytes();
					}
					OutputStream out = connection.openOutputStream();
					out.write(bytes);
					out.close();
				}
				Thread.yield();
				if(cancelled) {
					closeConnection();
					return 2;
				}
				session.setStatus("Waiting to return to the data...");
				int responseCode = connection.getResponseCode();
				// Cookies are stored from every response, including redirects.
				CookieManager.getInstance().storeFromResponse(host, path, connection);
				String location;
				// Only codes 300 to 307 with a new, non-empty Location are followed. redirects is
				// checked before it is incremented, so six redirects are followed and a seventh is
				// returned as the response.
				if(responseCode < HttpConnection.HTTP_MULT_CHOICE || responseCode > HttpConnection.HTTP_TEMP_REDIRECT || (location = connection.getHeaderField("Location")) == null
						|| location.length() == 0 || location.equals(this.url) || redirects > 5) {
					return 0;
				}
				session.setStatus("Redirection...");
				// A redirect sends the old URL as Referer, switches to GET and drops the body.
				referer = this.url;
				this.url = BrowserUtils.resolveUrl(this.url, location);
				post = false;
				query = "";
				redirects++;
				connection.close();
			}
		}
		return 2;
	}

	/**
	 * A non-200 response is replaced by a generated WML card showing the code and message, for
	 * example "404:Not Found". Otherwise the body stream and its parameter-free type become the
	 * input.
	 */
	private void openWapResponse() throws IOException {
		Thread.yield();
		if(cancelled) {
			closeConnection();
			return;
		}
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		if(responseCode != HttpConnection.HTTP_OK) {
			closeConnection();
			setInput(BrowserUtils.wrapCardAsStream(new StringBuffer().append(responseCode).append(":").append(responseMessage).toString()),
					"text/vnd.wap.wml");
			return;
		}
		String headerField = connection.getHeaderField("Content-Type");
		contentLength = connection.getLength();
		String[] typeParts = BrowserUtils.parseMimeType(headerField);
		String type = typeParts[0];
		setInput(connection.openInputStream(), type);
	}

	/**
	 * Routes the WAP reply: no type opens it externally, WML is parsed, images are shown, and
	 * other non-text types open externally. Text and XHTML are re-fetched on the server path with
	 * one retry, unless a directwap switch is pending.
	 */
	private void dispatchByContentType() {
		Thread.yield();
		if(cancelled) {
			return;
		}
		session.ensureMemory(0L);
		if(contentType == null) {
			openExternally();
			return;
		}
		if("text/vnd.wap.wml".equals(contentType)) {
			parseWml();
			return;
		}
		if(!contentType.startsWith("text/") && !"application/vnd.wap.xhtml+xml".equals(contentType) && !"application/xhtml+xml".equals(contentType)) {
			if(contentType.startsWith("image/")) {
				showImage();
				return;
			}
			closeConnection();
			openExternally();
			return;
		}
		if(isRedirectPending) {
			isRedirectPending = false;
			return;
		}
		// other text pages are fetched again through the server
		restartRequested = true;
		requestId = null;
		remainCount = 0;
		maxRetries = 1;
		isWapMode = false;
	}

	private void setCurrentPage() {
		Thread.yield();
		if(cancelled) {
			return;
		}
		// The page URL is the requested URL after any redirects, without its fragment.
		session.currentPageUrl = url;
	}

	private void checkWapHeaders() {
		Thread.yield();
		if(cancelled) {
			return;
		}
	}

	private void openExternally() {
		renderer.addText("Call mobile phone system are bringing their browser download, please wait", null, null, 0, 0, session.font);
		openInBrowser(url);
	}

	private void showImage() {
		session.setStatus("Photo access...");
		session.ensureMemory(12000L);
		Image image = null;
		try {
			image = Image.createImage(rawIn);
		} catch(Exception e) {
			renderer.addText("The contents of the photographs are wrong", null, null, 0, 0, session.font);
		}
		if(image == null) {
			return;
		}
		String imageUrl = this.url;
		int width = image.getWidth();
		int height = image.getHeight();
		String key = new StringBuffer().append(imageUrl).append("#").append(width).append(",").append(height).toString();
		LinkElement link = new LinkElement(pendingBlock, "img:", false, true);
		renderer.addImage(imageUrl, width, height, false, link, "");
		renderer.addRegion(link);
		renderer.putFullImage(key, image);
	}

	/**
	 * Parses WML into the renderer, records history, then applies the onenterforward and timer
	 * requests in that order. If both exist, the timer request runs second and its fields replace
	 * the forward request's.
	 */
	private void parseWml() {
		WmlPageBuilder parser = new WmlPageBuilder(session, this, renderer);
		try {
			parser.load(rawIn, url, session.encoding, headers);
			if(recordsHistory) {
				session.addHistory(addToHistory);
			}
			handleRedirect(parser);
			handleRefresh(parser);
		} catch(IllegalArgumentException e) {
		} catch(UnsupportedEncodingException e) {
			// An unsupported encoding marks both entries as non-WAP and triggers the refresh menu
			// item, so the page is requested again through the server. When a directwap switch is
			// pending, it stops instead. The parser is reset and nulled so the finally block does
			// not reset it again.
			parser.reset();
			parser = null;
			if(isRedirectPending) {
				isRedirectPending = false;
				return;
			}
			if(session.currentEntry != null) {
				session.currentEntry.isWapMode = false;
			}
			if(session.pendingEntry != null) {
				session.pendingEntry.isWapMode = false;
			}
			session.controller.handleMenuItem(session.controller.refreshItem, session);
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(parser != null) {
				parser.reset();
			}
			System.gc();
		}
	}

	/**
	 * Copies the onenterforward request into the request fields for a WAP-path restart with up to
	 * 10 further attempts. It first waits timerDuration seconds when that is positive.
	 */
	private void handleRedirect(WmlPageBuilder parser) {
		Thread.yield();
		if(cancelled) {
			return;
		}
		if(parser == null) {
			return;
		}
		Request request;
		if((request = parser.getOnEnterForwardRequest()) == null) {
			return;
		}
		restartRequested = true;
		requestId = null;
		remainCount = 0;
		url = request.url;
		formMethod = request.method;
		formEnctype = request.enctype;
		formParams = request.getParams();
		formCharset = request.charset;
		referer = request.referer;
		headers = request.headers;
		isWapMode = true;
		maxRetries = 10;
		long delay;
		if((delay = parser.timerDuration) > 0L) {
			session.setStatus(new StringBuffer().append(delay).append("Redirection seconds later...").toString());
			try {
				Thread.sleep(delay * 1000L);
			} catch(InterruptedException e) {}
		}
		session.setStatus("Redirection is...");
	}

	/**
	 * Copies the timer request into the request fields for a WAP-path restart, allowing up to
	 * 100000 repeats. A delay of 20 seconds or more is shortened by 15, so 30 waits 15 seconds and
	 * 10 waits 10.
	 */
	private void handleRefresh(WmlPageBuilder parser) {
		Thread.yield();
		if(cancelled) {
			return;
		}
		if(parser == null) {
			return;
		}
		Request request;
		if((request = parser.getOnTimerRequest()) == null) {
			return;
		}
		restartRequested = true;
		requestId = null;
		remainCount = 0;
		url = request.url;
		formMethod = request.method;
		formEnctype = request.enctype;
		formParams = request.getParams();
		formCharset = request.charset;
		referer = request.referer;
		headers = request.headers;
		isWapMode = true;
		maxRetries = 100000;
		long delay;
		if((delay = parser.timerDuration) > 0L) {
			session.setStatus(new StringBuffer().append(delay).append("Seconds after breaking...").toString());
			if(delay >= 20L) {
				delay -= 15L;
			}
			try {
				Thread.sleep(delay * 1000L);
			} catch(InterruptedException e) {}
		}
		session.setStatus("Being updated ...");
	}
}
