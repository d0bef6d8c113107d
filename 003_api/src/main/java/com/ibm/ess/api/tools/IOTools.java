package com.ibm.ess.api.tools;

import com.ibm.ess.api.tools.io.FccwInputStream;
import com.ibm.ess.api.tools.io.FccwOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for the length-prefixed framing used on these streams. Each write method must be
 * paired with its matching read method.
 */
public class IOTools
{
	private static final int STRING_READ_CHUNK_SIZE = 8192;
	
	/**
	 * This method can be used by other classes to make sure that
	 * a touch file exists in the path specified. For example
	 * some of the classes need to know if a specific touch file
	 * exists in a specified path.
	 * 
	 * @param 	path              the path where the file will reside.
	 * @param 	filename          the name of the touch file.
	 * @return                    true if the touch file exist, false
	 * 							  otherwise.
	 */
	public static boolean doesFileExist(String path, String filename)
	{
	  boolean fileExists=false;
	  try
	  {  
	  	File touchFile=new File(path,filename);
	  	fileExists=touchFile.exists();
	  }
	  catch(SecurityException se)
	  {
	  	// If the check is denied, the file is reported as absent.
	  	fileExists=false;	  
	  }
	  return fileExists;
	}
	/**
	 * This method will attempt to read from an input stream
	 * until all of the requested bytes have been read. This
	 * is provided for classes that wish to use fixed and known
	 * sized byte arrays to communicate. This is just a primitve
	 * helper method for communication and will simply read from
	 * the inputstream as much is needed in order to complete
	 * the requested size.
	 * 
	 * @param     totalInputBufferSize     the number of bytes to read
	 * 										from the input.
	 * @param 	  is                       the input stream to read from.
	 * @param     destinationBuffer        the buffer to read the data
	 * 										into.
	 * @throws IOException                 if there is an error reading
	 *                                     from the input stream.                                    									
	 */
    public static final void readInputStreamWrapper(int totalInputBufferSize, 
                                              final InputStream is, 
                                              byte[] destinationBuffer)
        throws IOException
    {
      int currentBytesRead=0;
      int totalBytesRead=0;
      int readIndex=0;
      while (totalBytesRead < totalInputBufferSize)
      {
        // read may return fewer bytes than asked for, so the loop repeats. Each pass asks only for
        // the bytes still missing, which never overruns the count. destinationBuffer must hold at
        // least totalInputBufferSize bytes, or arraycopy throws. A count of zero or less reads
        // nothing.
        byte[] readByte=new byte[totalInputBufferSize-totalBytesRead];
        currentBytesRead=is.read(readByte);
        if (currentBytesRead < 0)
        {
          // If the stream ends early, this throws. Bytes already copied stay in destinationBuffer.
          throw new IOException("Unexpected EOF when reading from the InputStream");
        }
        totalBytesRead+=currentBytesRead;
        System.arraycopy(readByte,0,destinationBuffer,readIndex,currentBytesRead);     
        readIndex+=currentBytesRead;
      }
    }
    

	/**
	 * This method will attempt to read from an input stream
	 * until all of the requested bytes have been read. This
	 * is provided for classes that wish to use fixed and known
	 * sized byte arrays to communicate. This is just a primitve
	 * helper method for communication and will simply read from
	 * the inputstream as much is needed in order to complete
	 * the requested size.
	 * 
	 * @param     totalInputBufferSize     the number of bytes to read
	 * 										from the input.
	 * @param 	  fccwInput                the input stream to read from.
	 * @param     destinationBuffer        the buffer to read the data
	 * 										into.
	 * @throws IOException                 if there is an error reading
	 *                                     from the input stream.                                    									
	 */
    public static final void readInputStreamWrapper(int totalInputBufferSize, 
                                              final FccwInputStream fccwInput, 
                                              byte[] destinationBuffer)
        throws IOException
    {
      int currentBytesRead=0;
      int totalBytesRead=0;
      int readIndex=0;
      while (totalBytesRead < totalInputBufferSize)
      {
        // Same loop as the InputStream version, but it reads from an FccwInputStream.
        byte[] readByte=new byte[totalInputBufferSize-totalBytesRead];
        currentBytesRead=fccwInput.read(readByte);
        if (currentBytesRead < 0)
        {
          throw new IOException("Unexpected EOF when reading from the InputStream");
        }
        totalBytesRead+=currentBytesRead;
        System.arraycopy(readByte,0,destinationBuffer,readIndex,currentBytesRead);     
        readIndex+=currentBytesRead;
      }
    }

  
	/**
	 * This will write a string the specified output stream.
	 * This method uses the length of the String as the number
	 * of bytes to write. It will read the string bytes into 
	 * a byte array buffer and write them to the output.
	 * If the string is null then a length of zero will be
	 * written to the output.
	 * 
	 * @param 	output              the output stream to write the string
	 * 								to.
	 * @param 	stringToWrite       the string to write to the output.
	 * @throws IOException          if there is an error writing the 
	 * 								string to the specified output.
	 */
  public static final void writeStringToOutput(OutputStream output, 
  											   String stringToWrite)
       throws IOException
    {
      // A null string is sent as an empty one: a zero length prefix and no body. The reader
      // therefore gets "" and never null.
      if (stringToWrite == null) {
        stringToWrite = "";
      }
      //convert the string to a byte buffer
      byte[] theString = stringToWrite.getBytes();
      // The prefix counts bytes, not characters. The bytes come from the platform default charset,
      // which readStringFromInput also uses to decode, so both ends must share it.
      byte[] writeByteArray=ByteArrayConverter.buildByteArrayFromInteger(theString.length);
      output.write(writeByteArray);
      output.write(theString);
    }

	/**
	 * This will write a string the specified output stream.
	 * This method uses the length of the String as the number
	 * of bytes to write. It will read the string bytes into 
	 * a byte array buffer and write them to the output.
	 * If the string is null then a length of zero will be
	 * written to the output.
	 * 
	 * @param 	output              the output stream to write the string
	 * 								to.
	 * @param 	stringToWrite       the string to write to the output.
	 * @throws IOException          if there is an error writing the 
	 * 								string to the specified output.
	 */
  public static final void writeStringToOutput(FccwOutputStream output, String stringToWrite)
       throws IOException
    {
      if (stringToWrite == null) {
        stringToWrite = "";
      }
      //convert the string to a byte buffer
      byte[] theString = stringToWrite.getBytes();
      // Same framing as the OutputStream version: a byte-count prefix followed by the
      // default-charset bytes.
      byte[] writeByteArray=ByteArrayConverter.buildByteArrayFromInteger(theString.length);
      output.write(writeByteArray);
      output.write(theString);
    }
    

	/**
	 * This will read a string from the specified input stream.
	 * This method uses a primitive method for reading the length
	 * of the string. It will read that many bytes from the input
	 * and return a string with those resulting bytes.
	 * 
	 * @param 	input                 the input stream to read the string
	 * 								  from.
	 * @throws IOException            if there is an error reading from the
	 * 								  input stream.
	 */
  public static final String readStringFromInput(InputStream input)
      throws IOException
    {
      byte[] stringSizeBuffer = new byte[4];
      // The first four bytes are always the length prefix written by writeStringToOutput.
      readInputStreamWrapper(4, input, stringSizeBuffer);
      int [] stringSize=ByteArrayConverter.buildIntArrayFromByteArray(stringSizeBuffer);
      // If the converter yields no value, the string is treated as empty and no body bytes are
      // read.
      if (stringSize.length == 0) {
        return "";
      }
      else if (stringSize[0] < 0)
      {
        // A negative length is rejected before any buffer is allocated.
        throw new IOException("The string size from the input was a negative number: " + stringSize[0]);
      }
      // Capacity is capped at 8192, and the body is read in chunks of at most 8192 bytes. A large
      // declared length therefore does not allocate everything up front. Example: a length of
      // 20000 reads 8192, 8192 and then 3616 bytes.
      ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream(Math.min(stringSize[0], STRING_READ_CHUNK_SIZE));
      int remaining = stringSize[0];
      while (remaining > 0)
      {
        int chunkSize = Math.min(remaining, STRING_READ_CHUNK_SIZE);
        byte[] chunk = new byte[chunkSize];
        readInputStreamWrapper(chunkSize, input, chunk);
        stringBuffer.write(chunk, 0, chunkSize);
        remaining -= chunkSize;
      }
      // Decodes with the platform default charset, matching getBytes() on the writing side.
      return new String(stringBuffer.toByteArray());
    }

	/**
	 * This will read a string from the specified input stream.
	 * This method uses a primitive method for reading the length
	 * of the string. It will read that many bytes from the input
	 * and return a string with those resulting bytes.
	 * 
	 * @param 	input                 the input stream to read the string
	 * 								  from.
	 * @throws IOException            if there is an error reading from the
	 * 								  input stream.
	 */
    public static final String readStringFromInput(FccwInputStream input)
        throws IOException
      {
        byte[] stringSizeBuffer = new byte[4];
        readInputStreamWrapper(4, input, stringSizeBuffer);
        int [] stringSize=ByteArrayConverter.buildIntArrayFromByteArray(stringSizeBuffer);
        if (stringSize.length == 0) {
          return "";
        }
        else if (stringSize[0] < 0)
        {
          throw new IOException("The string size from the input was a negative number: " + stringSize[0]);
        }
        // Same chunked read as the InputStream version. A declared length of 0 skips the loop and
        // returns "".
        ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream(Math.min(stringSize[0], STRING_READ_CHUNK_SIZE));
        int remaining = stringSize[0];
        while (remaining > 0)
        {
          int chunkSize = Math.min(remaining, STRING_READ_CHUNK_SIZE);
          byte[] chunk = new byte[chunkSize];
          readInputStreamWrapper(chunkSize, input, chunk);
          stringBuffer.write(chunk, 0, chunkSize);
          remaining -= chunkSize;
        }
        return new String(stringBuffer.toByteArray());
      }
    

	/**
	 * This will write an integer to the output stream. This will
	 * basically be four bytes written to the output.
	 * 
	 * @param 	output             the output to write the integer to.
	 * @param 	theInteger         the integer to write to the output.
	 * @throws IOException         if there is an error writing to 
	 * 							   the output.
	 */
  public static final void writeIntToOutput(OutputStream output, int theInteger)
    throws IOException
  {
    // Exactly the four bytes that readIntFromInput consumes.
    output.write(ByteArrayConverter.buildByteArrayFromInteger(theInteger));
  }
  
	/**
	 * This will read an integer from the specified input stream.
	 * 
	 * @param 	input              the input to read the integer from.
	 * @return                     the integer read from the input.
	 * @throws IOException         if there is an error reading from the
	 * 							   input.
	 */
  public static final int readIntFromInput(InputStream input)
    throws IOException
  {
    byte[] intByteBuffer=new byte[4];
    readInputStreamWrapper(4, input, intByteBuffer);
    int [] integerVal=ByteArrayConverter.buildIntArrayFromByteArray(intByteBuffer);
    // Only the first converted value is used. The four bytes come from the stream.
    return integerVal[0];
  }
  
  public static final void writeLongToOutput(OutputStream output, long theLong)
  	throws IOException
  {
  	// A long is sent as decimal text with a length prefix, not as 8 raw bytes. For example, -42
  	// goes out as prefix 3 followed by "-42".
  	writeStringToOutput(output, Long.toString(theLong));
  }
  
  public static final long readLongFromInput(InputStream input)
  	throws IOException
  {
  	// If the body is not a decimal long, this throws NumberFormatException, which is unchecked,
  	// instead of IOException.
  	return Long.parseLong(readStringFromInput(input));
  }
  
}
