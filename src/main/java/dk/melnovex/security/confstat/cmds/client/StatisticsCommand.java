/*
 * Carries a statistics request together with its reply fields across the peer-to-peer link, using
 * a versioned binary layout that readContents and writeContents must keep in step.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.utils.Serializer;
import dk.melnovex.statistics.StatisticsListData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StatisticsCommand extends AbstractCommand {
  /**
   * Codes stored in the command field to choose what is asked for.
   */
  public static final int COMMAND_GET_IMAGEDATA = 1;
  public static final int COMMAND_GET_DATA = 2;
  public static final int COMMAND_GET_SUMMARY_DATA = 4;
  public static final int COMMAND_GET_LIST_SERVERS = 10;
  public static final int COMMAND_GET_LIST_FUNCTIONS = 11;

  public static final int COMMAND_RESET_STATISTICS = 20;
  
	public int command;
	/**
	 * Stays 0 unless a version-2 or later message sets it.
	 */
	public int type = 0;
	public String servers;
	public String functions;
	public long start;
	public long end;
	public byte[] imageData;
	public StatisticsListData statisticsListData;
	public String[] list;

	public void gotReply(Object userObject) {
    // nothing to do
  }

	protected void readContents(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
    int ver;

    // If the version is below 1, nothing further is read and every field keeps its previous value.
    ver = in.readInt();
    if( ver >= 1 )
    {
      command = in.readInt();

      // Each optional field is preceded by a presence flag. An absent servers or functions value
      // leaves the old field value in place, while the three later optional fields are reset to
      // null.
      if( in.readBoolean() )
        servers = in.readUTF();

      if( in.readBoolean() )
        functions = in.readUTF();

      start = in.readLong();
      end = in.readLong();

      if( in.readBoolean() )
        imageData = Serializer.readBytes( in );
      else
        imageData = null;

      if( in.readBoolean() )
        statisticsListData = (StatisticsListData)in.readObject();
      else
        statisticsListData = null;

      if( in.readBoolean() )
        list = Serializer.readStrings( in );
      else
        list = null;
    }
    // Type comes after all the version-1 fields, so a version-1 stream ends before it and type
    // keeps its value.
    if( ver >= 2 )
    {
      type = in.readInt();
    }
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
    // Always writes version 2, so the field order below must match the version-2 branch of
    // readContents.
    out.writeInt( 2 ); // version of message;

    out.writeInt( command );

    out.writeBoolean( servers != null );
    if( servers != null )
      out.writeUTF( servers );

    out.writeBoolean( functions != null );
    if( functions != null )
      out.writeUTF( functions );

		out.writeLong( start );
    out.writeLong( end );

    out.writeBoolean( imageData != null );
    if( imageData != null )
      Serializer.writeBytes( out, imageData );

    out.writeBoolean( statisticsListData != null );
    if( statisticsListData != null )
      out.writeObject( statisticsListData );

    out.writeBoolean( list != null );
    if( list != null )
      Serializer.writeStrings( out, list );

    // Written last, because a reader checks for it only after all the version-1 fields.
    out.writeInt( type );
	}
}
