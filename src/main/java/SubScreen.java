/*
 * Runs one of two minigames on a LemmingScreen, chosen by mode: in mode 1 random digit codes must
 * be typed on the number keys while a random countdown runs, and in mode 4 fuel bursts launch a
 * jetpack sprite upward and the greatest height is scored. The constructor binds the canvas, load
 * builds the mode's assets and calls reset, and update and paint then run every frame until
 * unload. update steps a state machine (READY, PLAYING, then OUTCOME or FINISHED, then CHOOSING),
 * with MENU as a pause overlay that restores the saved state and ENDING signalling the canvas.
 * Sounds are reloaded into SoundPlayer on each reset, which renumbers their slots.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubScreen
{
    private final static byte
        STATE_MENU = 5,
        STATE_READY = 0;

    /**
     * Frame lists for GridAnimation.play; ANIM_BURN repeats frames 6 and 7 so the burn plays long
     * enough before the flame starts.
     */
    private final static int[]
        ANIM_RISE = { 1, 2, 3 },
        ANIM_FLAP = { 9, 10, 11 },
        ANIM_HURT = { 12, 13 },
        ANIM_IDLE = { 0 },
        ANIM_BURN = { 4, 5, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 8 },
        ANIM_FLAME = { 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
        REWARD_THRESHOLDS = { 2000, 1800, 1500 };
    /**
     * Paired with REWARD_THRESHOLDS by index: a score above 2000 earns 10, above 1800 earns 6,
     * above 1500 earns 3.
     */
    private final static byte[]
        REWARD_AMOUNTS = { 10, 6, 3 };

    private final static byte
        STATE_PLAYING = 1,
        STATE_OUTCOME = 2,
        STATE_FINISHED = 3,
        STATE_CHOOSING = 4,
        STATE_ENDING = 6,

        MODE_GUESS = 1,
        MODE_JETPACK = 4,

        PHASE_IDLE = 0,
        PHASE_JETPACK = 1,

        SUBSTATE_QUIZ = 0,
        SUBSTATE_GUESSING = 1;
    /**
     * Indexed by mode, so only entries 1 and 4 matter here; mode 1 gets zero clouds.
     */
    private final static int[]
        CLOUD_TOPS = { 0, 0, 128, 0, 64, 32 },
        CLOUD_MARGINS = { 0, 0, 96, 0, 96, 0 },
        CLOUD_COUNTS = { 0, 0, 20, 25, 20, 5 };

    private byte state,
        savedState;
    private int mode;
    private int cloudCount,
        timer,
        input,
        menuIndex;

    private LemmingScreen canvas;

    private int screenWidth, screenHeight;
    private String savedLeftLabel, savedRightLabel, sequence;
    private Image bodyImage,
        headImage,
        eyeImage,
        iconImage;
    private byte amount;

    /** Minigeti kihívás */
    private int
        mgFailSound,
        mgOkSound,
        negSound,
        posSound,
        explosionSound;
    
    private AnimatedSprite character;
    private byte subState;
    private int countdown,
        sequenceIndex;

    /** Jetpack minigeti kihívás */
    private int
        jpSound,
        cloudTop, cloudMargin, ceiling, altitude, score, velocity;
    private GridAnimation
        jetpack,
        flame;
    /**
     * 0 resting, 1 flame burning or coasting, 2 burn animation playing before the flame starts.
     */
    private int phase;
    private byte fuel;
    private boolean chooseLoop;
    private String[] menuItems;
    /**
     * Counts down and wraps on each reset, choosing which threshold and reward the READY header
     * shows: 0, then 2, 1, 0, 2...
     */
    private int levelIndex = 0;


    public SubScreen( int mode, LemmingScreen canvas )
    {
        // mode must be set before bind, which indexes the cloud tables with it.
        this.mode = mode;
        bind( canvas );

        // Mode 1 shares the canvas's lemming sprite instead of owning one.
        if ( mode == MODE_GUESS )
            character = canvas.lemming;
    }


    /**
     * Copies screen size and the mode's cloud parameters from the canvas. This must run before
     * load(), which uses cloudCount, cloudTop and cloudMargin.
     */
    public final void bind( LemmingScreen canvas )
    {
        this.canvas = canvas;
        
        screenWidth = canvas.screenWidth;
        screenHeight = canvas.screenHeight;

        cloudCount = CLOUD_COUNTS[ mode ];
        cloudTop = CLOUD_TOPS[ mode ];
        cloudMargin = CLOUD_MARGINS[ mode ];
    }


    public final void load() throws IOException
    {
        switch ( mode )
        {
        case MODE_GUESS:
            // reset runs first here because it only needs character, which the constructor already
            // set.
            reset();
            canvas.setupTiles( "/eolt.png", 16, 16, screenWidth, screenHeight );
            canvas.readMap( "/eol.map" );
            canvas.numericKeys = true;

            // Places the character one eighth of the way across the screen, 3 pixels above the
            // ground line.
            character.setOffset( screenWidth >> 3, LemmingScreen.groundY - character.frameHeight - 3 );
            character.play( "still", false );
            bodyImage = Image.createImage( "/eolb.png" );
            headImage = Image.createImage( "/eolh.png" );
            eyeImage = Image.createImage( "/eole.png" );
            System.gc();
            break;

        case MODE_JETPACK:
            jetpack = new GridAnimation( Image.createImage( "/jp.png" ), 23, 36 );
            flame = new GridAnimation( Image.createImage( "/jpf.png" ), 16, 30 );
            iconImage = Image.createImage( "/jpi.png" );

            canvas.setupTiles( "/t.png", 16, 16, screenWidth, screenHeight );
            canvas.readMap( "/jp.map" );
            // altitude is kept in 22.10 fixed point
            ceiling = ( ( ( canvas.mapHeight << 4 ) - 36 ) << 10 ) - 24576;
            // With cloudMargin 96 and cloudCount 20 on a 40-row map this is (640 - 96) / 20 = 27.
            int spacing = ( ( canvas.mapHeight << 4 ) - cloudMargin ) / cloudCount;
            canvas.initBackground( cloudCount, screenWidth, cloudTop, spacing, 0 );
            // reset runs last because it reads ceiling and plays on jetpack, both set just above.
            reset();
        }
    }


    public final void unload()
    {
        switch ( mode )
        {
        case MODE_GUESS:
            // Releasing frees every slot, including those loaded by loadSounds.
            canvas.soundPlayer.release();
            canvas.numericKeys = false;

            bodyImage = null;
            headImage = null;
            eyeImage = null;
            character = null;
            canvas.clearMap();
            break;

        case MODE_JETPACK:
            canvas.soundPlayer.release();

            jetpack = null;
            flame = null;
            iconImage = null;
            canvas.clearMap();
        }
    }


    public final void update( int delta )
    {
        // Bits used: 1 confirms or fires, 2 opens the menu or quits, 0x10 and 0x20 move the menu
        // selection.
        input = canvas.pressedKeys;

        switch ( state )
        {
        case STATE_READY:
            timer -= delta;

            // The READY screen starts after 3000 ms (timer is set in reset), or sooner when bit 1
            // is pressed.
            if ( timer < 0 || ( input & 1 ) != 0 )
                start();
            break;

        case STATE_PLAYING:
            if ( ( input & 2 ) != 0 )
                showMenu( true );
            break;

        case STATE_CHOOSING:
            if ( ( input & 1 ) != 0 )
                reset();

            if ( ( input & 2 ) != 0 )
                quit();
            break;

        // Bit 1 applies the selected item; bit 2 forces item 0, which resumes play.
        case STATE_MENU:
            if ( ( input & 1 ) != 0 )
                showMenu( false );

            if ( ( input & 2 ) != 0 )
            {
                menuIndex = 0;
                showMenu( false );
            }

            if ( ( input & 0x10 ) != 0 )
            {
                menuIndex--;
                // Selection wraps at both ends, e.g. moving up from 0 with three items lands on 2.
                if ( menuIndex < 0 )
                    menuIndex = menuItems.length - 1;
            }
            else if ( ( input & 0x20 ) != 0 )
            {
                menuIndex++;
                if ( menuIndex == menuItems.length )
                    menuIndex = 0;
            }
            break;

        case STATE_ENDING:
            // Called on every update while ending, not once.
            canvas.markDone();
        }

        switch ( mode )
        {
        case MODE_GUESS:
            // Drawn every frame, even when state does not use it.
            int rnd = GameCanvas.randomBelow( 1000 );
            character.advance( delta );

            switch ( state )
            {
            case STATE_PLAYING:
                countdown -= delta;

                // When time runs out the game moves to OUTCOME for a 2000 ms explosion phase;
                // return skips the quiz and animation logic this frame.
                if ( countdown < 0 )
                {
                    state = STATE_OUTCOME;
                    canvas.setSoftLabels( null, null );
                    canvas.soundPlayer.playSound( explosionSound );
                    countdown = 2000;
                    return;
                }

                switch ( subState )
                {
                case SUBSTATE_QUIZ:
                    // Each frame has a 10-in-1000 chance of switching to code entry, so how long
                    // this lasts depends on the frame rate.
                    if ( rnd < 10 )
                        subState = SUBSTATE_GUESSING;
                    break;

                case SUBSTATE_GUESSING:
                    // key bits 0x40 .. 0x8000 are the digits 0 .. 9
                    rnd = 0;
                    if ( ( input & 0x40 ) > 0 )
                        rnd = '0';
                    if ( ( input & 0x80 ) > 0 )
                        rnd = '1';
                    if ( ( input & 0x100 ) > 0 )
                        rnd = '2';
                    if ( ( input & 0x200 ) > 0 )
                        rnd = '3';
                    if ( ( input & 0x400 ) > 0 )
                        rnd = '4';
                    if ( ( input & 0x800 ) > 0 )
                        rnd = '5';
                    if ( ( input & 0x1000 ) > 0 )
                        rnd = '6';
                    if ( ( input & 0x2000 ) > 0 )
                        rnd = '7';
                    if ( ( input & 0x4000 ) > 0 )
                        rnd = '8';
                    if ( ( input & 0x8000 ) > 0 )
                        rnd = '9';

                    // When several digit keys are held, the highest one wins because its
                    // assignment comes last. A correct digit is replaced by "." so the displayed
                    // code shows progress, e.g. "472" becomes ".72" after a 4.
                    if ( rnd != 0 )
                        if ( sequence.charAt( sequenceIndex ) == rnd )
                        {
                            sequence = sequence.substring( 0, sequenceIndex ) + "." + sequence.substring( sequenceIndex + 1 );
                            sequenceIndex++;

                            // The dots keep the length unchanged, so this fires after the last
                            // digit; a fresh code is then generated and the sequence returns to
                            // the quiz substate.
                            if ( sequenceIndex == sequence.length() )
                            {
                                sequenceIndex = 0;
                                subState = SUBSTATE_QUIZ;

                                generateCode();
                                canvas.soundPlayer.playSound( posSound );
                            }
                        }
                        else
                            canvas.soundPlayer.playSound( negSound );
                }

                // Switches the animation only on a change of isStill, so a looping animation is
                // not restarted every frame.
                if ( subState == SUBSTATE_QUIZ )
                {
                    if ( character.isStill )
                        character.play( "sweating", true );
                }
                else if ( !character.isStill )
                    character.play( "still", false );
                
                break;

            case STATE_OUTCOME:
                countdown -= delta;

                if ( countdown < 0 )
                    showResult( subState == SUBSTATE_QUIZ ? 6 : 0 );
            }
            break;


        case MODE_JETPACK:
            switch ( state )
            {
            case STATE_PLAYING:
                jetpack.advance( delta );
                flame.advance( delta );
                // Kept to detect a change in direction of travel after this frame's physics.
                int oldVelocity = velocity;

                switch ( phase )
                {
                case PHASE_IDLE:
                    if ( ( input & 1 ) != 0 )
                        useFuel();
                    break;

                case PHASE_JETPACK:
                    // A successful burn ends this frame's phase logic, leaving the new burn
                    // animation to run.
                    if ( ( input & 1 ) != 0 )
                        if ( useFuel() )
                            break;

                    if ( chooseLoop )
                    {
                        chooseLoop = false;
                        // Positive velocity means falling, which picks the flap loop; otherwise
                        // the rise loop plays.
                        jetpack.play( velocity > 0 ? ANIM_FLAP : ANIM_RISE, 10, true );
                    }

                    if ( !flame.finished )
                    {
                        // Thrust of 106 per ms while the flame plays outweighs gravity's 42.5 per
                        // ms added below, so the sprite accelerates upward.
                        velocity -= 106 * delta;
                        break;
                    }

                    // The run ends once the last burn is spent and the sprite starts falling; the
                    // sprite then stays where it is until the player confirms.
                    if ( fuel == 0 && velocity > 0 )
                    {
                        state = STATE_FINISHED;
                        canvas.setSoftLabels( LocalizedStrings.getString( 48 ), null );

                        if ( ( score >> 10 ) > canvas.bestScore )
                            canvas.bestScore = score >> 10;
                    }

                    // Landing while coasting returns to rest, allowing the next burn from phase 0.
                    if ( altitude == ceiling )
                    {
                        phase = PHASE_IDLE;
                        jetpack.play( ANIM_IDLE, 10, true );
                    }
                    break;

                case 2:
                    // The flame and its sound start only after the non-looping burn animation
                    // ends.
                    if ( jetpack.finished )
                    {
                        chooseLoop = true;
                        phase = PHASE_JETPACK;
                        flame.play( ANIM_FLAME, 10, false );
                        canvas.soundPlayer.playSound( jpSound );
                    }
                }

                // Position uses this frame's velocity before gravity is added, e.g. velocity
                // -20480 over 20 ms moves altitude by -400, about 0.4 pixel upward.
                altitude += ( velocity * delta ) >> 10;
                velocity += ( ( 85 * delta ) >> 1 );

                if ( altitude >= ceiling )
                {
                    altitude = ceiling;
                    // Zeroing oldVelocity too means a landing never sets chooseLoop.
                    oldVelocity = velocity = 0;
                }

                // Fires on any change of sign, or when starting to move from rest, so the
                // animation choice at the next frame matches the new direction.
                if ( ( oldVelocity < 0 && velocity >= 0 ) || ( oldVelocity > 0 && velocity <= 0 ) || ( oldVelocity == 0 && velocity != 0 ) )
                    chooseLoop = true;
                
                break;


            case STATE_CHOOSING:
                jetpack.advance( delta );
                // After the result is shown the sprite keeps falling until it lands, then rests.
                altitude += ( velocity * delta ) >> 10;
                velocity += ( ( 85 * delta ) >> 1 );

                if ( altitude >= ceiling )
                {
                    altitude = ceiling;
                    velocity = 0;

                    if ( phase != PHASE_IDLE )
                    {
                        phase = PHASE_IDLE;
                        jetpack.play( ANIM_IDLE, 10, true );
                    }
                }
                break;


            case STATE_FINISHED:
                if ( ( input & 1 ) != 0 )
                {
                    int grade = score >> 10;
                    byte result = 0;

                    // Thresholds are tried from highest to lowest and the first one exceeded wins,
                    // e.g. a grade of 1900 fails 2000, passes 1800 and earns 6.
                    for ( int i = 0; i < REWARD_THRESHOLDS.length; i++ )
                        if ( grade > REWARD_THRESHOLDS[ i ] )
                        {
                            result = REWARD_AMOUNTS[ i ];
                            break;
                        }

                    showResult( result );
                    jetpack.play( ANIM_HURT, 10, true );
                }

                break;
            }

            // score keeps the greatest height above ground reached so far, in fixed point.
            if ( ( ceiling - altitude ) > score )
                score = ceiling - altitude;

            // Centres the 23-pixel-wide frame horizontally; the flame is drawn 31 pixels below the
            // sprite's top.
            int x = ( screenWidth - 23 ) >> 1;
            int y = altitude >> 10;
            // Passes the sprite's vertical middle (half of its 36-pixel height) as the scroll
            // target.
            canvas.scrollTo( 0, y + 18 );
            jetpack.setPosition( x, y );
            flame.setPosition( x, y + 31 );
        }
    }


    public final void paint( Graphics g )
    {
        Gfx.setGraphics( g );
        int x, y;


        switch ( mode )
        {
        case MODE_GUESS:
            Gfx.setClip( 0, 0, screenWidth, screenHeight );
            Gfx.setColor( 0x3399FE );
            Gfx.fillRect( 0, 0, screenWidth, screenHeight );

            canvas.drawBackground( g );
            canvas.drawClouds( g, 0, 0 );
            character.draw( g );


            Gfx.setClip( 0, 0, screenWidth, screenHeight );

            x = screenWidth - headImage.getWidth() - 2;
            y = screenHeight >> 1;
            Gfx.drawImage( headImage, x, y, 0 );

            // During entry the body image is drawn next to the head and the eye follows it; in the
            // quiz substate the eye sits on the character.
            if ( subState != SUBSTATE_QUIZ )
            {
                x += 4;
                y -= 4;
                Gfx.drawImage( bodyImage, x, y, 0 );
                x -= 10;
                y -= 4;
            }
            else
            {
                x = character.offsetX + 2;
                y = character.offsetY + 20;
            }

            switch ( state )
            {
            case STATE_PLAYING:
                if ( subState == SUBSTATE_GUESSING )
                    canvas.drawHeader( g, 1, LocalizedStrings.getString( 9, sequence ) );
                break;

            case STATE_OUTCOME:
                // The integer division makes the eye blink, toggling every 150 ms of the
                // countdown.
                if ( ( countdown / 150 & 1 ) > 0 )
                    Gfx.drawImage( eyeImage, x, y, 0 );
                break;

            case STATE_CHOOSING:
                Gfx.drawImage( eyeImage, x, y, 0 );
            }
            break;
            

        case MODE_JETPACK:
            Gfx.setColor( 0x3399FE );
            Gfx.fillRect( 0, 0, screenWidth, screenHeight );
            canvas.drawBackground( g );
            canvas.drawClouds( g, 0, canvas.viewY );

            jetpack.draw( g, canvas );

            if ( !flame.finished )
                flame.draw( g, canvas );


            Gfx.setColor( 0xFFFFFF );
            Gfx.setClip( 0, 0, screenWidth, screenHeight );

            // Height marks every 100 pixels up to 2500, measured from the ground line (ceiling
            // plus the 36-pixel sprite height) and shifted by the view; only visible marks are
            // drawn.
            for ( int i = 100; i <= 2500; i += 100 )
            {
                y = canvas.fontOffsetY + ( ceiling >> 10 ) - i + 36 - canvas.viewY;
                if ( ( y > -canvas.fontHeight ) && ( y < screenHeight ) )
                {
                    Gfx.drawLine( screenWidth - 30, y, screenWidth, y );
                    Gfx.drawString( Integer.toString( i ), screenWidth - 2, y + 2, Graphics.RIGHT | Graphics.TOP );
                }
            }

            switch ( state )
            {
            case STATE_FINISHED:
                canvas.drawHeader( g, screenHeight >> 2, LocalizedStrings.getString( 14, score >> 10 ) );
                x = screenHeight >> 2;
                canvas.drawRows( g, x, 3 );
                Gfx.setColor( 0xffffff );
                Gfx.drawString( LocalizedStrings.getString( 14, score >> 10 ), screenWidth / 2, x + canvas.fontOffsetY + ( canvas.headerHeight - canvas.fontHeight ) / 2, Graphics.HCENTER | Graphics.TOP );
                x += ( canvas.fontHeight + canvas.fontOffsetY ) << 1;
                Gfx.drawString( LocalizedStrings.getString( 15, canvas.bestScore ), screenWidth / 2, x + canvas.fontOffsetY + ( canvas.headerHeight - canvas.fontHeight ) / 2, Graphics.HCENTER | Graphics.TOP );
            }


            x = 2;
            // One icon per remaining fuel unit, each overlapping the previous by 2 pixels.
            for ( int i = 0; i < fuel; i++ )
            {
                Gfx.drawImage( iconImage, x, 2, 0 );
                x += iconImage.getWidth() - 2;
            }
        }


        Gfx.setClip( 0, 0, screenWidth, screenHeight );

        switch ( state )
        {
        case STATE_READY:
            switch ( mode )
            {
            case MODE_GUESS:
                canvas.drawTitledHeader( g, screenHeight >> 2, LocalizedStrings.getString( 13, 6 ) );
                break;

            case MODE_JETPACK:
                canvas.drawTitledHeader( g, screenHeight >> 2, LocalizedStrings.getString( 12, REWARD_THRESHOLDS[ levelIndex ], REWARD_AMOUNTS[ levelIndex ] ) );
            }
            break;

        case STATE_ENDING:
            canvas.drawHeader( g, -1, LocalizedStrings.getString( 144 ) );
            break;

        case STATE_CHOOSING:
            canvas.drawCounterHeader( g, screenHeight >> 2, amount );
            break;

        case STATE_MENU:
            canvas.drawRows( g, -1, menuItems.length );
            y = ( canvas.fontHeight * menuItems.length );
            y = ( screenHeight - y ) >> 1;
            Gfx.setColor( 0xFFFFFF );

            for ( int i = 0; i < menuItems.length; i++ )
            {
                Gfx.drawString( menuItems[ i ], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP );

                // The arrow drawing may change the clip, so it is reset for the rows after it.
                if ( menuIndex == i )
                {
                    canvas.arrowImages.drawAt( g, 5, 7, y );
                    Gfx.setClip( 0, 0, screenWidth, screenHeight );
                }   

                y += canvas.fontHeight;
            }
        }
    }


    /**
     * Losing focus mid-game opens the pause menu.
     */
    public final void onPause( boolean paused )
    {
        if ( paused && state == STATE_PLAYING )
            showMenu( true );
    }


    public final void reset()
    {
        // Reloading sounds renumbers their slots: in mode 1 pos, neg, explosion, mgfail and mgok
        // get 0 to 4.
        loadSounds();

        switch ( mode )
        {
        case MODE_GUESS:
            // A random start in either substate; the countdown is 5000 to 14999 ms.
            subState = ( byte ) GameCanvas.randomBelow( 2 );
            countdown = 5000 + GameCanvas.randomBelow( 10000 );
            sequenceIndex = 0;

            if ( subState == SUBSTATE_QUIZ )
                character.play( "sweating", true );
            else
                character.play( "still", false );

            generateCode();
            break;

        case MODE_JETPACK:
            altitude = ceiling;
            score = 0;
            velocity = 0;
            phase = PHASE_IDLE;
            fuel = 3;
            jetpack.play( ANIM_IDLE, 10, true );
            chooseLoop = false;

            // Only mode 4 cycles levelIndex.
            levelIndex--;
            if ( levelIndex < 0 )
                levelIndex = REWARD_THRESHOLDS.length - 1;
        }

        amount = 0;
        state = STATE_READY;
        timer = 3000;
        canvas.setSoftLabels( LocalizedStrings.getString( 82 ), null );
    }


    public final void start()
    {
        canvas.exercise();
        // Mode 4 also sets a left label, overriding the empty one set here.
        canvas.setSoftLabels( null, LocalizedStrings.getString( 65 ) );
        state = STATE_PLAYING;
        // Clearing input stops the key that started the game from also acting in this frame's
        // later checks.
        input = 0;

        if ( mode == MODE_JETPACK )
            canvas.setSoftLabels( LocalizedStrings.getString( 52 ), LocalizedStrings.getString( 65 ) );
    }


    public final void toggleMenu( boolean on )
    {
        if ( on )
        {
            // State and soft labels are saved so item 0 can restore them exactly.
            savedState = state;
            savedLeftLabel = canvas.leftLabel;
            savedRightLabel = canvas.rightLabel;
            menuIndex = 0;

            menuItems = new String[] {
                LocalizedStrings.getString( 48 ),
                canvas.soundPlayer.enabled ? LocalizedStrings.getString( 81 ) : LocalizedStrings.getString( 80 ),
                LocalizedStrings.getString( 70 ),
            };

            canvas.setSoftLabels( LocalizedStrings.getString( 73 ), LocalizedStrings.getString( 46 ) );
            state = STATE_MENU;
        }
        else
        {
            switch ( menuIndex )
            {
            case 0:
                state = savedState;
                canvas.setSoftLabels( savedLeftLabel, savedRightLabel );
                break;

            // Toggling sound keeps the menu open and only relabels the item; the setting is saved
            // through saveRecord.
            case 1:
                boolean soundOn = !canvas.soundPlayer.enabled;
                canvas.soundPlayer.setEnabled( soundOn );
                canvas.saveRecord( "LAL", 0 );
                menuItems[ 1 ] = soundOn ? LocalizedStrings.getString( 81 ) : LocalizedStrings.getString( 80 );
                break;

            case 2:
                quit();
            }
        }

        // Clears the key so it is not handled again later in the same update.
        input = 0;
    }


    public final void quit()
    {
        state = STATE_ENDING;
        canvas.setSoftLabels( null, null );
    }


    public final void showMenu( boolean on )
    {
        toggleMenu( on );
    }


    public final void showResult( int amount )
    {
        this.amount = ( byte ) amount;
        // The reward goes straight to the canvas; the CHOOSING screen then offers a replay (bit 1,
        // reset) or quit (bit 2).
        canvas.addFood( this.amount );
        state = STATE_CHOOSING;
        canvas.setSoftLabels( LocalizedStrings.getString( 82 ), LocalizedStrings.getString( 70 ) );
        canvas.soundPlayer.playSound( amount > 0 ? mgOkSound : mgFailSound );
    }


    public final void generateCode()
    {
        // Codes are 3 to 5 digits long, each digit 0 to 9.
        int length = 3 + GameCanvas.randomBelow( 3 );
        sequence = "";

        for ( int i = 0; i < length; i++ )
            sequence += Integer.toString( GameCanvas.randomBelow( 10 ) );
    }


    /**
     * Returns true when a burn starts; with no fuel it plays the negative sound and returns false.
     */
    public final boolean useFuel()
    {
        if ( fuel > 0 )
        {
            jetpack.play( ANIM_BURN, 10, false );
            fuel--;
            phase = 2;

            // Spending the last unit clears the fire label.
            if ( fuel == 0 )
                canvas.setSoftLabels( null, LocalizedStrings.getString( 65 ) );

            return true;
        }

        canvas.soundPlayer.playSound( negSound );
        return false;
    }


    public final void loadSounds()
    {
        canvas.soundPlayer.release();

        switch ( mode )
        {
        case MODE_GUESS:
            posSound = canvas.soundPlayer.addSound( "pos", 10 );
            negSound = canvas.soundPlayer.addSound( "neg", 9 );
            explosionSound = canvas.soundPlayer.addSound( "explosion", 8 );
            break;

        case MODE_JETPACK:
            jpSound = canvas.soundPlayer.addSound( "jetpack", 9 );
            negSound = canvas.soundPlayer.addSound( "neg", 8 );
        }

        // Both modes load these last, so their slot numbers depend on how many mode sounds precede
        // them, e.g. 2 and 3 in mode 4.
        mgFailSound = canvas.soundPlayer.addSound( "mgfail", 1 );
        mgOkSound = canvas.soundPlayer.addSound( "mgok", 1 );
    }
}
