/*
 * Fetches a remote menu tree over a JRP session and reports each entry, plus menu updates pushed
 * by the remote end, to a MenuCallbacks handler. There are two request families. In the
 * block-header form, getFirstMenuItem is followed by one getMenuItem(int) per item, and
 * getAllMenus drives it. In the counted form, getMenuCount is followed by getMenuItem(long) per
 * index, and getAllMenusExtended drives it. Both walks queue each newly seen sub-menu number and
 * visit the queue in order until it empties. The m_iPartial field is shared state: the listing
 * requests set it, and later item requests and callbacks read it.
 */
package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrollfluid.JRCBase;
import com.dallerio.rollcall.jrollfluid.JRCBlockHeaderStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStyleStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuSizeStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Sends every request through the inherited session and also acts as the session's back-channel
 * receiver.
 */
public class JRPMenuClient extends JRPClient implements JRPConnectedSession.BackChannelCallback 
{
    static Logger logger = Logger.getLogger(JRPMenuClient.class);

    /**
     * Receiver for menu entries: the onRecursiveMenuItem overloads get results from the two walks,
     * and the onBkChn methods get packets pushed by the remote end.
     */
    public interface MenuCallbacks
    {
        /**
         * These are used for capturing replies from get[All]Menus()
         * @param recursiveReply Contains the full menu name, command code and style
         * @param index Menu partial index
         */
        void onRecursiveMenuItem( JRCFuncStr recursiveReply, int index );
        /**
         * Long-indexed overload, fed by getAllMenusExtended with menu-item records instead of
         * function records.
         */
        void onRecursiveMenuItem( JRCMenuStr recursiveReply, long index );
        void onBkChnFuncStr( JRCFuncStr bc );
        void onBkChnMenuStr( JRCMenuStr bc );
        void onBkChnFuncStyleStr( JRCFuncStyleStr bc );
    }
    /**
     * Set once in the constructor, then called by both walks and by BCPacketHandler with no null
     * check, so it must not be null.
     */
    private MenuCallbacks replyCallback;
    
    public JRPMenuClient( JRPConnection inSetup, MenuCallbacks bcCallback )
    {
        super(inSetup);
        replyCallback = bcCallback;
        if (logger.isDebugEnabled())
            logger.debug("JRPMenuClient()");
    }
    
    /**
     * Last partial number sent by getFirstMenuItem or getMenuCount. getMenuItem(int) puts it in
     * its error text, and both walks pass it as the index argument of onRecursiveMenuItem.
     */
    private long m_iPartial;
    
    /**
     * Called from getAllMenus() methods
     * @param partial Supply 0 for top level
     */
    public JRCBlockHeaderStr getFirstMenuItem( int partial ) throws InterruptedException, NetworkException
    {
        if (logger.isDebugEnabled())
            logger.debug("getFirstMenuItem");
        
        // Number field 0 carries the partial to list; storing it in m_iPartial lets later item
        // calls report which listing they belong to.
        JRollFluid outPkt = session.createPacket( JRCTypes.SP_GETFUNC );
        outPkt.getRCPacket().getNumberField(0).setValue( partial );
        m_iPartial = partial;

        // Blocks until the block header arrives; its count tells getAllMenus how many
        // getMenuItem(int) calls the listing needs.
        return session.waitForBlockHeader( outPkt, "Get Menu Listing" );
    }

    public JRCMenuSizeStr getMenuCount( long partial ) throws InterruptedException, NetworkException
    {
        if (logger.isDebugEnabled())
            logger.debug("getMenuCount");
        
        JRollFluid outPkt = session.createPacket( JRCTypes.SP_GETMENUCOUNT );
        outPkt.getRCPacket().getNumberField(0).setValue( partial );
        m_iPartial = partial;

        // The returned size's getMenuCount bounds the index loop in getAllMenusExtended.
        return session.waitForMenuCount( outPkt, "Get Menu Count" );
    }
    
    public JRCFuncStr getMenuItem( int partial ) throws InterruptedException, NetworkException
    {
        if (logger.isDebugEnabled())
            logger.debug("getMenuItem");
        
        JRollFluid outPkt = session.createPacket( JRCTypes.SP_GETNEXTPKT );
        JRCBase rcPkt = outPkt.getRCPacket();
        rcPkt.getNumberField( 0 ).setValue( partial );
        // Field 1 names SP_GETFUNC as the packet type being continued, so this asks for the next
        // entry of the listing opened by getFirstMenuItem.
        rcPkt.getNumberField( 1 ).setValue( JRCTypes.SP_GETFUNC );
        
        JRPConnection.BlockingReply receivedPkt = session.sendBlocking( outPkt );
        // A result is returned only for a zero reply code with an SP_RETFUNC packet; any other
        // code or packet type falls through to the exception built from the reply.
        if ( receivedPkt.iReplyCode == 0 ) 
        {
            if ( receivedPkt.reply.getRollHdrPktType() == JRCTypes.SP_RETFUNC )
            {
                return (JRCFuncStr)receivedPkt.reply.getRCPacket().getField(0);
            }
        }
        throw receivedPkt.getException( "Get menu: " + m_iPartial + " " + partial );
    }
    
    public JRCMenuStr getMenuItem( long partial ) throws InterruptedException, NetworkException
    {
        if (logger.isDebugEnabled())
            logger.debug("getMenuItem");
        
        // This overload asks for one menu index directly and does not read m_iPartial, so it needs
        // no earlier listing request.
        JRollFluid outPkt = session.createPacket( JRCTypes.SP_GETMENUITEM );
        JRCBase rcPkt = outPkt.getRCPacket();
        rcPkt.getNumberField( 0 ).setValue( partial );
        
        JRPConnection.BlockingReply receivedPkt = session.sendBlocking( outPkt );
        if ( receivedPkt.iReplyCode == 0 ) 
        {
            if ( receivedPkt.reply.getRollHdrPktType() == JRCTypes.SP_RETMENUITEM )
            {
                return (JRCMenuStr)receivedPkt.reply.getRCPacket().getField(0);
            }
        }
        throw receivedPkt.getException( "Get menu: " + partial );
    }
    
    public void getAllMenus() throws InterruptedException, NetworkException
    {
        if (logger.isDebugEnabled())
            logger.debug("getAllMenus");

        // partialList is a FIFO queue of sub-menus still to list, and partialSet holds every
        // sub-menu ever queued. A sub-menu reached from several items is therefore listed only
        // once, and cycles cannot loop. Menu 0 is seeded in the set because it is listed first.
        ArrayList<Integer> partialList = new ArrayList<Integer>();
        HashSet<Integer> partialSet = new HashSet<Integer>();
        int partialMenu = 0;
        partialSet.add( 0 );
        
        do
        {
            JRCBlockHeaderStr blockHdr = getFirstMenuItem( partialMenu );
            int itemCount = blockHdr.getCount();
            
            for ( int iItems = 0; iItems < itemCount; iItems++ )
            {
                JRCFuncStr menuItem = getMenuItem( iItems );
                // Each reply must carry index partialMenu + iItems; for example, item 2 of partial
                // 40 must report 42, otherwise the walk aborts with REPLY MISMATCH.
                if ( menuItem.getMenuIndex() != partialMenu + iItems )
                    throw new NetworkException( session.getDest(), "Mismatch of menu line index received", JRPDLL.ERROR_REPLY_MISMATCH );
                
                // Items with a partial style open a sub-menu whose number is the command code
                if (( menuItem.getStyle() & JRCTypes.CM_STYLEMASK) == JRCTypes.CM_PARTIAL )
                {
                    int subMenu = menuItem.getCommand();
                    if ( ! partialSet.contains( subMenu ) )
                    {
                        if ( logger.isDebugEnabled() )
                            logger.debug("Add partial: " + menuItem.toString());
                        partialList.add( subMenu );
                        partialSet.add( subMenu );
                    }
                }
                replyCallback.onRecursiveMenuItem( menuItem, (int)m_iPartial );
            }
            
            // Dequeues in insertion order. If menu 0 queued 5 then 7, and 5 adds 9, the lists are
            // visited as 5, 7, 9. An empty queue sets 0, which ends the loop, since 0 is in the
            // set and can never be queued.
            if ( partialList.size() > 0 )
            {
                partialMenu = partialList.get(0);
                if ( logger.isDebugEnabled() )
                    logger.debug("Remove partial: " + Integer.toString( partialMenu ));
                partialList.remove(0);
            }
            else
                partialMenu = 0;
            
        } while ( partialMenu != 0 );
    }

    public void getAllMenusExtended() throws InterruptedException, NetworkException
    {
        if (logger.isDebugEnabled())
            logger.debug("getAllMenus");

        // Same breadth-first walk as getAllMenus, but with long menu numbers and the counted
        // request form.
        ArrayList<Long> partialList = new ArrayList<Long>();
        HashSet<Long> partialSet = new HashSet<Long>();
        long partialMenu = 0;
        partialSet.add( 0L );
        
        do
        {
            long menuCount = getMenuCount( partialMenu ).getMenuCount();
            
            for ( long nowItem = 0; nowItem < menuCount; nowItem++ )
            {
                // Indexes are absolute: with partialMenu 100 and a count of 3, this requests 100,
                // 101 and 102, and each reply must echo its own index.
                JRCMenuStr menuItem = getMenuItem( nowItem + partialMenu );  
                if ( menuItem.getMenuIndex() != partialMenu + nowItem )
                    throw new NetworkException( session.getDest(), "Mismatch of menu line index received", JRPDLL.ERROR_REPLY_MISMATCH );
                
                if (( menuItem.getStyle() & JRCTypes.CM_STYLEMASK) == JRCTypes.CM_PARTIAL )
                {
                    long subMenu = menuItem.getCommand();
                    if ( ! partialSet.contains( subMenu ) )
                    {
                        if ( logger.isDebugEnabled() )
                            logger.debug("Add partial: " + menuItem.toString());
                        partialList.add( subMenu );
                        partialSet.add( subMenu );
                    }
                }
                replyCallback.onRecursiveMenuItem( menuItem, m_iPartial );
            }
            
            if ( partialList.size() > 0 )
            {
                partialMenu = partialList.get(0);
                if ( logger.isDebugEnabled() )
                    logger.debug("Remove partial: " + Long.toString( partialMenu ));
                partialList.remove(0);
            }
            else
                partialMenu = 0;
            
        } while ( partialMenu != 0 );
    }

    @Override
    public boolean BCPacketHandler( JRollFluid bcPacket ) 
    {
        if ( bcPacket.getRollHdrPktType() == JRCTypes.SP_RETFUNC )
        {
            replyCallback.onBkChnFuncStr((JRCFuncStr)bcPacket.getRCPacket().getField(0));
            return true;
        }
        if ( bcPacket.getRollHdrPktType() == JRCTypes.SP_RETMENUITEM )
        {
            replyCallback.onBkChnMenuStr((JRCMenuStr)bcPacket.getRCPacket().getField(0));
            return true;
        }
        if ( bcPacket.getRollHdrPktType() == JRCTypes.SP_FUNCSTYLECHG )
        {
            replyCallback.onBkChnFuncStyleStr((JRCFuncStyleStr)bcPacket.getRCPacket().getField(0));
            return true;
        }
        return false;
    }
    
}
