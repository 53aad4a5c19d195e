/*
 * Holds one image's bytes together with a UTC timestamp and a sequence number, and converts it to
 * and from Java serialization bytes. writeObject and readObject define the stream layout: an int
 * length, that many image bytes, the time as epoch milliseconds, then the sequence int. Those two
 * methods must change together. serializeToByteArray and ByteArrayToImageInfo wrap that format in
 * byte arrays and return null when it fails.
 */
package com.pridalor.mobiledefense;

import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class ImageInfo implements Serializable {
	/**
	 * Writer and reader must agree on this value; a mismatch makes readObject fail, and
	 * ByteArrayToImageInfo then returns null.
	 */
	private static final long serialVersionUID = 2L;
	public byte[] Image;
	public Time DateTimeUTC;
	public int sequence;
	
	public ImageInfo() {
		Image = null;
		DateTimeUTC = null;
		sequence=0;
	}

	public ImageInfo(byte[] ParamImage, Time ParamDateTime, int SequenceParam) {
		Image = ParamImage;
		DateTimeUTC = ParamDateTime;
		sequence=SequenceParam;
	}
	
    private void writeObject(ObjectOutputStream out) throws Exception {
    	out.writeInt(Image.length);
    	out.write(Image,0,Image.length);
    	// toMillis(false) honours the Time's isDst field; readObject turns the milliseconds back
    	// into a Time with set(millis).
    	out.writeLong(DateTimeUTC.toMillis(false));
    	out.writeInt(sequence);    	
    }

    private void readObject(ObjectInputStream in) throws Exception 
    {
    	int bytesRead;
    	int imageLength=in.readInt();
    	// Rejects a negative stored length before any buffer is sized from it.
    	if (imageLength < 0)
    		throw new InvalidObjectException("Invalid image length");
    	// Initial capacity is capped at 8192, so a large declared length does not allocate up
    	// front; the stream grows only as bytes actually arrive.
    	ByteArrayOutputStream imageBytes = new ByteArrayOutputStream(Math.min(imageLength, 8192));
    	byte[] buffer = new byte[8192];
    	
    	bytesRead=0;
    	
    	// read() may return fewer bytes than requested, so keep reading until the image is complete
    	while(bytesRead<imageLength) {
    		int count = in.read(buffer, 0, Math.min(buffer.length, imageLength-bytesRead));
    		// The stream ended before imageLength bytes arrived, for example a declared length of
    		// 10000 with only 4000 bytes left.
    		if (count < 0)
    			throw new EOFException();
    		imageBytes.write(buffer, 0, count);
    		bytesRead+=count;
    	}
    	Image=imageBytes.toByteArray();
    	
    	// A new Time() uses the default time zone, and set(millis) fills its fields for the stored
    	// instant.
    	DateTimeUTC=new Time();
    	DateTimeUTC.set(in.readLong());
    	sequence=in.readInt();
    }

    public byte[] serializeToByteArray() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	ObjectOutput out = null;
    	byte[] returnBytes = null;
    	try {
    		out = new ObjectOutputStream(bos);   
    		// Serializing this object runs the private writeObject above.
    		out.writeObject(this);
    		returnBytes = bos.toByteArray();
    	} catch (Exception e) { 
    		returnBytes = null;
    	} finally {
    		try {
				out.close();
			} catch (IOException e) {

			}
    		try {
				bos.close();
			} catch (IOException e) {

			}
    	}
    	return returnBytes;
	}
	
    public static ImageInfo ByteArrayToImageInfo(byte[] byteArray) {

    	ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
    	ObjectInput in = null;
    	ImageInfo imageInfo=null;
    	try {
    		in = new ObjectInputStream(bis) {
    			@Override
    			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    				// Accepts only ImageInfo's own class descriptor; any other class name makes
    				// readObject throw, and the catch below turns that into a null result.
    				if (!ImageInfo.class.getName().equals(desc.getName()))
    					throw new InvalidClassException(desc.getName(), "Unexpected class");
    				return super.resolveClass(desc);
    			}
    		};
    		// Any failure here, such as a bad header, the wrong class or truncated data, leaves
    		// imageInfo null.
    		imageInfo=(ImageInfo)in.readObject();
    	}
       	catch (Exception e) { 

    	} finally {
    		try {
    			bis.close();
    		} catch (IOException e) {
 
    		}
    		try {
    			// in stays null when the bytes do not start a stream.
    			if (in != null)
    				in.close();
    		} catch (IOException e) {
   
    		}
    	}
    	return imageInfo;
	}
}
