/*
 * Loads tone clips by name from one packed resource and plays at most one of them at a time.
 * addSound reads a clip's bytes through readSoundData, wraps them in a Nokia Sound and returns its
 * slot index, which callers keep and later pass to playSound or playSoundLooped. Every play
 * request first stops currentSound, and the listener callback clears the slot's playing flag when
 * the platform reports a stop. release empties all slots, so the next addSound calls number their
 * slots from 0 again.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SoundPlayer implements SoundListener
{
    /**
     * Fixed capacity of 30 slots, filled in order from 0; soundCount is the next free slot.
     */
    private Sound[] sounds = new Sound[ 30 ];
    /**
     * Per-slot flags: set by playSoundLooped and cleared by soundStateChanged.
     */
    private boolean[] playing = new boolean[ 30 ];
    private Sound currentSound = null;
    public boolean enabled = true;
    private int soundCount = 0;


    public final void release()
    {
        // Stops the active clip before the slots are cleared; the gc call afterwards lets the
        // dropped Sound objects and their data be reclaimed.
        stopSound( true );

        for ( int i = 0; i < soundCount; i++ )
        {
            sounds[ i ] = null;
            playing[ i ] = false;
        }

        soundCount = 0;
        System.gc();
    }


    public final void setEnabled( boolean sound )
    {
        enabled = sound;
        // Disabling stops whatever is playing; enabling does not resume it.
        if ( !enabled )
            stopSound( true );
    }


    /**
     * Returns the new slot index, or -1 when readSoundData finds nothing; e.g. right after
     * release, the first two successful calls return 0 and 1.
     */
    public final int addSound( String fileName, int speed )
    {
        byte[] data;
        if ( ( data = readSoundData( fileName ) ) != null )
        {
            sounds[ soundCount ] = new Sound( data, Sound.FORMAT_TONE );
            sounds[ soundCount ].setSoundListener( this );
            soundCount++;
            return soundCount - 1;
        }
        else return -1;
    }


    /**
     * Scans the index at the head of /sounds.dat for fileName and returns that entry's bytes, or
     * null on any IOException, including reaching the end of the file without a match.
     */
    public final byte[] readSoundData( String fileName )
    {
        DataInputStream is = null;
        ByteArrayOutputStream os = null;
        byte[] data = null;

        // origin counts the bytes consumed so far, so offset - origin is the gap from the current
        // position to the data; offset is therefore measured from the start of the resource.
        int offset, length, origin = 0;
        String name;

        try
        {
            is = new DataInputStream( getClass().getResourceAsStream( "/sounds.dat" ) );
            os = new ByteArrayOutputStream();

            // index entries: name length, name, data offset, data length
            do
            {
                // A name that is not in the file reads on to its end, which throws EOFException.
                byte[] str = new byte[ length = is.readUnsignedByte() ];

                for ( int i = 0; i < length; i++ )
                    str[ i ] = is.readByte();

                // Offset and length are both read as big-endian signed 16-bit values.
                offset = is.readShort();
                length = is.readShort();
                name = new String( str );
                // Each entry is 1 length byte, the name, and two 2-byte shorts, i.e. 5 + name
                // length; e.g. the 3-byte name "neg" adds 8.
                origin += 5 + str.length;
            }
            while ( !name.equals( fileName ) );

            // Example: after two 8-byte entries origin is 16, so an offset of 200 skips 184 bytes.
            is.skipBytes( offset - origin );

            for ( int i = 0; i < length; i++ )
                os.write( is.read() );

            data = os.toByteArray();
        }
        catch ( IOException ioe )
        {
        }
        finally
        {
            try
            {
                if ( os != null )
                    os.close();
            }
            catch ( IOException e )
            {
            }
            try
            {
                if ( is != null )
                    is.close();
            }
            catch ( IOException e )
            {
            }
        }

        return data;
    }


    public final void playSound( int index )
    {
        playSoundLooped( index, 1 );
    }


    public final void playSoundLooped( int index, int loop )
    {
        // The current clip is always stopped first, so a call with -1 (a sound addSound could not
        // find), an out-of-range index or sound disabled only silences playback.
        stopSound( true );

        if ( enabled && index >= 0 && index < soundCount )
        {
            playing[ index ] = true;

            currentSound = sounds[ index ];
            // loop goes straight to Sound.play; playSound passes 1.
            currentSound.play( loop );
        }
    }


    public final void stopSound( boolean immediate )
    {
        if ( currentSound == null )
            return;

        currentSound.stop();
        currentSound = null;
    }


    /**
     * Only SOUND_STOPPED is handled, and the slot is matched by object identity.
     */
    public final void soundStateChanged( Sound sound, int state )
    {
        if ( state == Sound.SOUND_STOPPED )
            for ( int i = 0; i < soundCount; i++ )
                if ( sound == sounds[ i ] )
                {
                    playing[ i ] = false;
                    break;
                }
    }
}
