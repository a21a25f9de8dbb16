/*
 * Maps a URL alias to content served from a directory, a single file, a classpath resource or
 * embedded text, and streams it with its size, MIME type and modification time. Each constructor
 * fixes the kind in publishAs and stores the matching object in data. openResource resolves a
 * request URI to that object, and getMimeType, getLength, getLastModified and writeContent expect
 * the object it returned. Aliases are stored with a leading slash, so "css" and "/css" both become
 * "/css".
 */
package vn.zenderix.JDBCReport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

public class ReportPublish {
	private final Object 	data;	// File | URL | byte[]
	private final String	alias;
	private final PublishEnum publishAs;
	private String			mimeType;
	public enum PublishEnum {DIRECTORY, FILE, RESOURCE_URL, EMBED_TEXT, INTERNAL_FILE }
	private Charset	charset = null;
	/**
	 * Set to construction time for URL and text content and left at 0 for internal files;
	 * getLastModified returns it for every kind that is not a file or directory.
	 */
	long	lastmodify = 0;
	long	length = 0;

	/**
	 * The resource is read once to measure its length. If reading throws IOException, length stays
	 * 0 and the URL is still stored.
	 */
	public ReportPublish( String alias, String resourceURL, String mimeType) throws ReportException {
		this.alias =(alias.startsWith("/") ? "" :"/")+alias ;
		this.publishAs = PublishEnum.RESOURCE_URL;
		this.mimeType = mimeType;
		this.lastmodify = System.currentTimeMillis();
		URL url = this.getClass().getResource( resourceURL );
		if( url==null )
			throw new ReportException("No resource "+resourceURL);
		try( InputStream in = url.openStream();
			 CountingOutputStream cos = new CountingOutputStream() ) {
			pipe(in, cos);
			this.length = cos.getTotalSize();
		} catch (IOException e) { }
		this.data = url;
		this.charset = null;
	}

	public ReportPublish( String alias, String text, String mimeType, String charset) throws ReportException {
		this.alias =(alias.startsWith("/") ? "" :"/")+alias ;
		this.publishAs = PublishEnum.EMBED_TEXT;
		// The charset attribute of a publish text is "" when it is absent.
		if( charset!=null && !charset.isEmpty() )
			this.charset = Charset.forName( charset );
		else
			this.charset = Charset.defaultCharset();
		this.mimeType = mimeType; // may be null
		this.lastmodify = System.currentTimeMillis();
		// Text is encoded once with the chosen charset, and this byte array is what openResource
		// and writeContent hand out.
		data = text.getBytes(getCharset());
		this.length = ((byte[])data).length;
	}
	
	/**
	 * For a plain file, the MIME type is resolved now by opening the alias itself. For FILE that
	 * returns the file only when it is readable, so an unreadable file leaves mimeType null.
	 */
	public ReportPublish( String alias, File f ) throws ReportException {
		this.charset = null;
		this.alias =(alias.startsWith("/") ? "" :"/")+alias ;
		this.data = f;
		if( f.exists() == false)
			throw new ReportException("Content Path '"+f.getAbsolutePath()+"' is not exists");
		if( f.isDirectory() )
			this.publishAs = PublishEnum.DIRECTORY;
		else
		if( f.isFile() == false)
			throw new ReportException("Content Path '"+f.getAbsolutePath()+"' must be a file or directory.");
		else {
			this.publishAs = PublishEnum.FILE;
			try {
				Object resource = this.openResource( this.alias );
				this.mimeType = this.getMimeType(resource);
			} catch (IOException e) {
				throw new ReportException("Content File '"+f.getAbsolutePath()+"' does not exist!");
			}
		}
	}

	public ReportPublish( String alias, String resourcePath, String mimeType, Charset charset ) throws ReportException, IOException {
		this.charset = charset;
		this.alias =(alias.startsWith("/") ? "" :"/")+alias ;
		this.publishAs = PublishEnum.INTERNAL_FILE;
		this.mimeType = mimeType;
		// The raw alias is appended here, not the slash-prefixed one, so resourcePath "/web" with
		// alias "/app.js" looks up "/web/app.js". When no such resource exists, data stays null
		// and length stays 0.
		String resourceName = resourcePath+alias;
		this.data = this.getClass().getResource( resourceName ); // Resource from this jar
		if( data!=null) {
			try (CountingOutputStream count = new CountingOutputStream()) {
				InputStream input = this.getClass().getResourceAsStream(resourceName);
			    if(input !=null) {
			    	pipe(input, count);
			    	input.close();
			    }
			    this.length = count.getTotalSize();
			}
		}
	}

	public String getAlias() { return this.alias; }
	public PublishEnum getType() { return this.publishAs; }
	/**
	 * False only for directories, which answer any URI under the alias prefix rather than one
	 * exact URI.
	 */
	public boolean isMapCapable() { return (publishAs.equals(PublishEnum.DIRECTORY) == false); }

	/**
	 * Based on alias give path or resource or text
	 * @param uri
	 * @return String | File | byte[] | URL
	 * @throws IOException
	 */
	public Object openResource( String uri ) throws IOException {
		// Directories match by prefix: alias "/static" with uri "/static/a.css" resolves "/a.css"
		// under the directory. A URI whose normalized path leaves the directory, such as
		// "/static/../x", gives null. File and URL kinds need an exact match, while text and
		// internal-file content is returned for any URI. Unreadable or unmatched targets give
		// null.
		switch( this.publishAs ) {
		case DIRECTORY:
			if( uri.startsWith(this.alias) ) {
				File f = new File(((File)this.data), uri.substring(this.alias.length()));
				Path base = ((File)this.data).toPath().toAbsolutePath().normalize();
				if( !f.toPath().toAbsolutePath().normalize().startsWith(base) )
					break;
				if( f.canRead() )
					return f;
			}
			break;
		case FILE:
			if( uri.equals(this.alias) ) {
				File f= (File)this.data;
				if( f.canRead() )
					return f;
			}
			break;
		case RESOURCE_URL:
			if( uri.equals(this.alias) ) 
				return this.data; //URL
			break;
		case EMBED_TEXT:
			return this.data; //byte[]
		case INTERNAL_FILE:
			 return this.data; //URL
		}
		return null;
	}
	
	/**
	 * In fact, File.lastModified of the returned java.io.File
	 * @param resource
	 * @throws IOException
	 */
	public long getLastModified( Object resource) throws IOException {
		// File kinds report the file's own time; the others report the stored lastmodify.
		switch( this.publishAs ) {
		case DIRECTORY:
		case FILE:
			return ((File)resource).lastModified();
		default:
			return this.lastmodify;
		}
	}
	
	public long getLength(Object resource) {
		// A length measured at construction takes precedence. Files otherwise report their current
		// size, and other kinds report 0.
		if( this.length>0 )
			return this.length;
		switch( this.publishAs ) {
		case DIRECTORY:
		case FILE:
			return ((File)resource).length();
		default:
			assert(this.length==0) : "Content length can not calculated here";
			return 0;
		}
	}
	
	public void setCharset( String name ) {
		this.charset = Charset.forName(name);
	}
	
	public Charset getCharset() {
		return this.charset;
	}

	/**
	 * @param resource
	 * @return HTTP MIME Type
	 * @throws IOException
	 */
	public String getMimeType(Object resource) throws IOException {
		// An explicit MIME type wins over probing. For files, a null probe result falls through
		// into the EMBED_TEXT case and reaches the text/plain default, as embedded text does. URL
		// and internal resources get application/octet-stream.
		if( resource==null ) return null;
		if( this.mimeType!=null) return this.mimeType;
		switch( this.publishAs ) {
			case DIRECTORY:
			case FILE:
				Path path = ((File)resource).toPath();
				String type = Files.probeContentType( path );
			    if (type != null)
			    	return type;
			case EMBED_TEXT:
				break;
			default:
				return "application/octet-stream";
		}
		//Text or unknown or unrecognised
		return "text/plain; charset=utf-8";
	}
		
	/**
	 * write content to output
	 * @param resource File | URL | byte[]
	 * @param output
	 * @throws IOException
	 */
	public void writeContent(Object resource, OutputStream output) throws IOException{
		// For embedded text the stored bytes are written, and the resource argument only has to be
		// non-null. Input streams opened here are closed, but output is left open.
		if( resource==null) return;
		switch( this.publishAs ) {
		case DIRECTORY:
		case FILE:
			File f = (File)resource;
			Files.copy( f.toPath(), output);
			break;
		case RESOURCE_URL:
			InputStream in = ((URL)resource).openStream();
			try {
				pipe(in, output);
			}
			finally{ if( in!=null) in.close();}
			break;
		case EMBED_TEXT: // data is byte[]
			output.write( (byte[])this.data );
			break;
		case INTERNAL_FILE:
			InputStream input = ((URL)resource).openStream();
			try { 
				if(input !=null)	pipe(input, output);
			}
			finally { if( input!=null) input.close(); }
			break;
		}
	}
	
	/**
	 * Copies in 2048-byte chunks until read returns -1, then flushes; neither stream is closed.
	 */
	public static void pipe(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[2048]; 
		int n; 
		while ((n = is.read(buffer)) > -1) {
			os.write(buffer, 0, n);  
		}
		os.flush();
	}
}
