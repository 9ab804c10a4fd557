import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    private static GameScreen activeScreen;

    
    public static char[] charBuffer=new char[10]; public static int inputLength=-1;
    private static char lastChar; 
    public static int menuIndex = 0;
    
    public static boolean needsRedraw;

    private static boolean initialized;
    private static GameScreen current;
    private static String[] items;  
    private static Sprite[] progressBars;
    private static int[] scratchInts,  layoutResult = new int[2]; 
    public static int currentScreen, anchorX, boundsX, anchorY,  boundsY,  alignFlags; public static boolean active; 

    private static int selectedItem, topItem, visibleLines, maxScroll, scrollOffset,  extraSpacing;
    public static boolean demoActive;

    public static boolean drawEnabled = true;  
    private static String[] actionTexts;
    public static char[] charTable, digitChars;  public static boolean introDone;
    private static int titleWidth;
    private int lineHeight;  private short[] frameWidths;
    private static char[][] textLines;  private byte[] glyphData, bufferA, bufferB, bufferC, bufferD, bufferE;

    public static Sprite borderFrame, backgroundSprite, backgroundSprite2, downArrow,  hudSprite; 
    public static int margin,  bottomReserve; 

    public static char[][] charRows; 

    public static int gameState, currentState,  screenHeight, screenWidth; 
    public static GameScreen instance2; public static boolean busy = false, finished2 = false; 

    public static int keyFlags, pendingFlags; public static char[] keyBuffer;
    
    public static String bannerText;
    
     
    public static int timerTicks, nextGoldGoal, statusValue; 
    public static boolean soundOn;  private static int idleTicks2 = 0;

    
    
    public static int highlightIndex;  
    public static int colorIndex;
    public static int[] colorTable;
    public static String hudPrefix;

    private static String currentText;
    private static String upperTitle;

    public static int[] cellSizes; public static boolean[][] actionDone; 

    public static String eighthOption, 
    footerText4, introText, creditsText,  hintSuffix;

    public static String footerText2,  fifthOption,
    footerText3,  helpText2, helpText3,  
    optionTwo; 

    
    
    public static String gameTitle2,altTextA, altTextB,hintText,  fourthOption, firstOption,buttonText,titleText;

    public static String optionSeven;
    private static int selectedIndex2;

    public static String[] actionItems,buttonLabels2; 
    private static Vector cachedItems = new Vector(3);

    public static int currentAction;
    
    public static String labelA,labelB;
    
    
    private static void setAction(int anim, String arg, String data)
    {
        if (!initialized)
        {
            actionTexts = new String[] 
            { 
                labelB, labelA, 
                
            };
            initialized = true;
        }
        String[] items2=null; 
       switch(anim)
        {
            case 2: 
             openList(actionTexts, instance2, arg, data); 
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth/3,0,176);  needsRedraw = true;  currentAction = anim;
                return;
             case 0: 
                 openList(actionItems, instance2, arg, data);
                 setBounds(screenWidth / 2, screenHeight / 2,0,0,432); 
                 introDone=true; 
           selectItem(selectedIndex2); setSoftKeyChars(3);  needsRedraw = true;  currentAction = anim;
                 
                return;  
             case 4: 
                 openMessage(currentText, instance2, arg, data);
                 setSoftKeyChars(2);
                needsRedraw = true;  currentAction = anim;
                return;   case 5:  items2 = buildSecondaryItems(); break;

                case 1:  items2 = buildPrimaryItems(); break;
             case 3: 
                 items2 = new String[]{hintText+" " + (soundOn? gameTitle2:titleText)};  break;
             default:
                needsRedraw = true;  currentAction = anim;
                return;
        }
              
        
        openList(items2, instance2, arg, data); 
        setBounds(screenWidth / 2, screenWidth / 2, screenWidth*3/4,0,176);  needsRedraw = true;  currentAction = anim;
    }
    
    private static boolean handleEvent(int info, int arg)
    {
        if (!active)
        {
            return false; 
        }
        
        if (currentAction <0)
        { 
            return false;
        }
        switch(info)
        {
            
            case -2000000009: handleSelect(); return false;
        }
        
        return false; 
    }
    
    private static void handleSelect()
    {
        
        boolean b=takeKeyFlag(4194304) ||  takeKeyFlag(16);
        String selectedText5;
        if (b)
        {
            if ((selectedText5 =getSelectedText()) == null)
            {
                return; 
            }
            String selectedText =selectedText5; int action=-2;
            switch (currentAction)
            {
                case 0: selectedIndex2 = getSelectedItem();
                    if (selectedText.equals(footerText2))
                    {
                        currentText = eighthOption; currentText += footerText4;
                    }
                    else if (selectedText.equals(firstOption))
                    {
                        currentText = footerText3;
                    }
                    else if (selectedText.equals(optionTwo))
                    {
                        currentText = optionSeven ;
                    }
                    else if (selectedText.equals(fifthOption))
                    {
                        currentText = creditsText;
                    }
                    else if (selectedText.equals(fourthOption))
                    {
                        currentText = introText;
                    }
                    else
                    {
                        return;
                    }
                    action = 4;
                    break;
                case 1: 
                    if (selectedText.startsWith(hintText))
                    {
                        action = 3; selectedText=hintText;
                    }
                    else if (selectedText.startsWith(helpText2))
                    {
                        action = 2; selectedText=null;
                    }
                    else
                    {
                        return;
                    }
                    break; 
                case 2: currentAction = labelB.equals(selectedText) ? -2 : -1;  
                    if (gameState == 1 && currentState == 5)
                    { if(currentAction == -1)
                resetScores(); 
                        action=1; selectedText=helpText3;
                    }
                    else
                    {
                        return;
                    }
                        
                    break;
                case 3: setSoundState(true); action=3; selectedText = hintText;
                    
                    break;
                
                default: return;  
            }
            setAction(action, selectedText, null);
           
        }
        else if (takeKeyFlag(2097152))
        {
            String selectedText;int action;
            if ((currentAction == 2 && gameState != 0 && currentState != 2000000001) || currentAction == 3)
            {
                action = 1;   selectedText=helpText3;
            }
            else if (currentAction == 4)
            {
                action=0; selectedText=buttonText;
            }
            else
            {
                return;
            }
            setAction(action, selectedText, null);
        }
    }

    private static void setSoundState(boolean b)
    {
        if (b)
        {
            setSoundOn(!soundOn);
        }
        else
        {
            setSoundOn(false);
        }
        if (soundOn)
        {
            autoSave(184550180);
        }
        else if (!soundOn)
        {
            stopSound();
        }
    }

    private static String[] buildPrimaryItems()
    {
        cachedItems.removeAllElements(); 
        cachedItems.addElement(hintText);
        if(gameState==1)
        cachedItems.addElement(helpText2); 
        return toStringArray(cachedItems);
    }

    private static String[] buildSecondaryItems()
    {
        cachedItems.removeAllElements(); 
        cachedItems.addElement(altTextA);
        cachedItems.addElement(altTextB); 
        return toStringArray(cachedItems);
    }
    
    // Maps a numeric key bit mask to its digit; ' ' when no digit key is set.
    private static char keyMaskToChar(int key)
    {
        if ((key & 0x100000) != 0) return '0';
        if ((key & 0x80000) != 0) return '1';
        if ((key & 0x40000) != 0) return '2';
        if ((key & 0x20000) != 0) return '3';
        if ((key & 0x10000) != 0) return '4';
        if ((key & 0x8000) != 0) return '5';
        if ((key & 0x4000) != 0) return '6';
        if ((key & 0x2000) != 0) return '7';
        if ((key & 0x1000) != 0) return '8';
        if ((key & 0x800) != 0) return '9';
        return ' '; 
    }

    private static void updateBorderWidth()
    {
        margin = borderFrame.height;
    }

    private static void resetLayout(int type)
    {
        currentScreen = type;
        anchorX = margin;
        boundsX = margin;
        anchorY = screenWidth - (margin << 1);
        boundsY = screenHeight - (margin << 1) - bottomReserve;
        alignFlags = margin;
        active = true;

        progressBars = null;
        items = null;
        textLines = null;
        extraSpacing = 0;

        setTexts(null, null);
    }


    private static void openMenu(String[] itemsList, GameScreen owner, String arg1, String labelSoftB)
    {
        resetLayout(5);

        if (buttonLabels2 == null)
        {
            buttonLabels2 = new String[itemsList.length];
            selectedItem = 0;
        }
        items = itemsList;
        setTexts(arg1, labelSoftB);

        current = owner;
        activeScreen = current;
        extraSpacing = 0;
        layoutItems();
    }

    private static void refreshCursor()
    {
        setSoftKeyChars( inputLength<0? 3: 33);
    }

    private static void openList(String[] itemsList, GameScreen owner, String arg1, String labelSoftB)
    {
        resetLayout(0);
        items = itemsList;
        selectedItem = 0;
        topItem = 0;
        current = owner;

        setTexts(arg1, labelSoftB);
        layoutItems();
    }

    private static void setTexts(String header, String footer)
    {
        charTable = null;
        digitChars = null;
        introDone = false;

        if (header != null)
        {
            charTable = header.toCharArray();
            titleWidth = current.stringWidth2(header);
        }
        if (footer != null)
        {
            digitChars = footer.toCharArray();
        }
    }

    private static void openMessage(String textToShow, GameScreen owner, String arg1, String labelSoftB)
    {
        resetLayout(1);

        items = new String[1];
        items[0] = textToShow;

        current = owner;
        setTexts(arg1, labelSoftB);

        layoutItems();
        boundsX += boundsY - getTextAreaHeight();
        boundsY = getTextAreaHeight();
    }

    private static void openWrappedMessage(String part1, String part2, GameScreen owner, String arg1, String labelSoftB)
    {
        resetLayout(1);

        current = owner;
        setTexts(arg1, labelSoftB);

        int remainingHeight = current.wrapText(part1, getItemWidth())[1].length
            + current.wrapText(part2, getItemWidth())[1].length;

        int fillerLines = Math.max(2, (getTextAreaHeight() - remainingHeight * getItemHeight()) / getItemHeight());

        StringBuffer buffer = new StringBuffer(part1);
        for (int i = 0; i < fillerLines; i++)
        {
            buffer.append('\n');
        }
        buffer.append(part2);

        items = new String[1];
        items[0] = buffer.toString();

        layoutItems();
        boundsX += boundsY - getTextAreaHeight();
        boundsY = getTextAreaHeight();
    }  
    
    private static void openPair(String a, String b, GameScreen owner)
    {
        resetLayout(2);

        current = owner;
        scratchInts = new int[2];
        scratchInts[0] = 0;
        scratchInts[1] = 1;

        setTexts(a, b);
        layoutItems();
    }

    private static void openBars(Sprite track, int maxTicksParam)
    {
        resetLayout(3);

        progressBars = new Sprite[1];
        progressBars[0] = track;

        if (maxTicksParam < 0)
        {
            maxTicksParam = Integer.MAX_VALUE;
        }
        scratchInts = new int[1];
        scratchInts[0] = maxTicksParam;

        clearKeyFlags();
        pendingFlags = 0;

        layoutItems();
    }

    private static void layoutItems()
    {
        String textToWrap=null;
        int w, h;

        switch (currentScreen)
        {
            case 0:
                textToWrap = joinItems();
                break;

            case 1:
                textToWrap = items[0];
                break;

            case 2:
                w = anchorY;
                h = boundsY;
                flushLayout(w, h);
                break;

            case 3:
                w = progressBars[0].width;
                h = progressBars[0].height;
                flushLayout(w, h);
                break;
        }

        if (textToWrap != null)
        {
            layoutWrappedText(textToWrap);
        }
    }

    private static String joinItems()
    {
        StringBuffer buffer = new StringBuffer(500);
        for (int i = 0; i < items.length; i++)
        {
            buffer.append('\u000b').append(items[i]).append('\n');
        }
        return buffer.toString();
    }

    private static void layoutWrappedText(String textToWrap)
    {
        if (textToWrap != null)
        { 
            textLines = current.wrapText(textToWrap, getItemWidth());

            int count = textLines[1].length; 
            visibleLines = Math.min(count, getTextAreaHeight() / getItemHeight());
            maxScroll = count - visibleLines + 1;
            scrollOffset = 0;

            int contentWidth = 0;
            if ((alignFlags & 64) != 0)
            {
                int lc = textLines[3].length;
                for (int j = 0; j < lc; j++)
                {
                    contentWidth = Math.max(textLines[3][j], contentWidth);
                }
            }
            else
            {
                contentWidth = anchorY;
            }

            int contentHeight = visibleLines * getItemHeight();
            flushLayout(contentWidth + (2 << 1),  contentHeight + (2 << 1));
        }
    }

    private static int getSelectedItem()
    {
        return selectedItem;
    }

    private static String getSelectedText()
    {
        String selectedText = null;
        if (currentScreen == 0)
        {
            selectedText = items[selectedItem];
        }
        return selectedText;
    }

    private static void selectItem(int index)
    {
        if (currentScreen == 0)
        {
            selectedItem = (index + items.length) % items.length;
   
                  if (selectedItem >= visibleLines)  
                      scrollOffset = selectedItem - visibleLines + 1;
                else 
                      if (selectedItem == 0)  
                           scrollOffset = 0;
             
            topItem = selectedItem - scrollOffset;
          }
        
        
    }

    private static void moveSelection(int delta)
    {
        selectItem(selectedItem + delta);
    }

    private static boolean handleCommand(int command, int n, Object obj)
    {
        if (!active)
        {
            return false; 
        }
        boolean handled = false;

        switch (command)
        {
            case -2000000013:
                layoutItems();
                handled = true;
                break;

            case -2000000010:
                paintFrame((Graphics) obj);
                break;

            case -2000000009:
                handleKeyPress(n);
                break;

            case -2000000008:
            case -2000000007:
                resetLayout(2000000000);
                break;

            case -2000000003:
                if (currentScreen == 2 )
                {
                    scratchInts = (int[]) obj;
                    handled = true;
                }
                break;
        }
        return handled;
    }

    private static void handleKeyPress(int keyCode)
    {
        int pendingKeys = keyFlags; boolean handled = false;
        boolean up = takeKeyFlag(256);
        boolean down = takeKeyFlag(128);

        switch (currentScreen)
        {
            case 1:
            case 4:
            {
                if (up)
                {
                    scrollOffset = Math.max(0, scrollOffset - 1);
                    return;
                }
                if (down)
                {
                    scrollOffset = Math.min(scrollOffset + 1, maxScroll - 1);
                    return;
                }
            }
            break;

            case 0:
            {
                if (up)
                {
                    moveSelection(-1); 
                }
                else if (down)
                {
                    moveSelection(1); 
                }  
                    if(gameState==1&&currentState==0)
                    {
                        idleTicks2++;
                        if(idleTicks2>30)
                        {
                            idleTicks2=0; 
                            return;
                        }
                    } 
                
            }
            break;

            case 3:
            {
                if (!isTimerActive(0))
                {
                    startTimer(0, scratchInts[0]);  
                }
                else if (tickTimer(0, keyCode) || pendingKeys != 0)
                {
                    currentScreen = -2000000000;
                    return;
                }
            }
            break;
            case 5: 
        int pressedKey = pendingFlags;
        refreshCursor();
        if(pressedKey!=0)
        { handled = true;
        pendingFlags = 0;
        
        lastChar = keyMaskToChar(pressedKey);  
        
        if (lastChar != ' ')
        {
            inputLength++;
            if (inputLength > 9)
            {
                inputLength = 9;
            } 
            charBuffer[inputLength] = lastChar;
        } 
          
        }
        
        if( isDirty())
            {
                String payloadStr = String.valueOf(keyBuffer);

                boolean equal = payloadStr.trim().equals(("DELETE").trim());  
                if(equal && inputLength>=0) 
                { 
                    charBuffer[inputLength] = ' ';

                    inputLength--;
                    refreshCursor();
                }
                else changeState(8);  
                 
            }
        if(handled)
        refreshCursor();
              
                break;
        }
    }

    private static void paintFrame(Graphics g)
    {
        if (!drawEnabled)
        {
            sleep(85L);  
            return;
        }

        int x = anchorX;
        int y = boundsX;
        int w = anchorY;
        int h = boundsY;

        int topY = y;
        int bottomY = y;
        int rowH = getItemHeight() + 2;
        int adjWidth = w;

        if (digitChars != null)
        {
            bottomY -= rowH;
            adjWidth = Math.max(adjWidth, current.allCharsWidth(digitChars));
        }
        if (charTable != null)
        {
            topY = bottomY - rowH;
            adjWidth = Math.max(adjWidth, current.allCharsWidth(charTable));
        }

        int diff = adjWidth - w;

        if (busy)
        {
            g.setColor(0xffe6ce);
            g.fillRect(x - (diff / 2), topY, w + diff, h + (y - topY));
        }

        paintTexts(g, topY, bottomY);

        if (currentAction==2 &&   currentState == 5)
        {
            for (int i = 0; i < charRows[1].length; i++)
            {
                y+=current.lineHeight;
            }
        }

        switch (currentScreen)
        {
            case 0:
                paintSelection(g, x, y, w, h);
                paintItems(g, x, y, w, h);
                break;

            case 1:
            case 4:
                paintItems(g, x, y, w, h);
                break;

            case 2:
                g.setColor(0xf2b700);
                g.drawRect(x, y, w - 1, h - 1);
                g.fillRect(x + 2, y + 2, ((w - 4) * menuIndex) / 100, h - 4);
        drawEnabled = true;
                break;

            case 3:
                progressBars[0].drawWithAnchor(g, x, y, 20);
                clipToScreen(g);
                if (demoActive)
                {
                    if (upperTitle==null)
                    {
                        upperTitle = getString(0).toUpperCase();
                    }
                    if (colorTable[colorIndex] == 0x200031f)
                    {
                        drawOutlinedText(g, upperTitle, screenWidth / 2, 2 * screenHeight / 3, 17);
                    }
                }
                break;
                
                
                case 5:
                
        paintInputLine(g, x, y);
                
            }
    } 

    private static void paintTexts(Graphics g, int topY, int bottomY)
    {
        if (charTable != null)
        {
            current.drawCharsAligned(g, charTable, screenWidth / 2, topY, 17);

            if (introDone)
            {
                g.setColor(0x963232);
                g.fillRect((screenWidth - (titleWidth)) >> 1, topY + current.lineHeight, titleWidth, 2);
            }
        }
        if (digitChars != null)
        {
            current.drawCharsAligned(g, digitChars, screenWidth / 2, bottomY, 17);
        }
    }

    private static void paintSelection(Graphics g, int x, int y, int w, int h)
    {
        if (maxScroll <= 1)
        {
            x += 0;
        }
        x += 2; 
        
        int itemY = y + ((extraSpacing / 2) + (topItem * getItemHeight()));
        itemY += 0; 
        int itemW = getItemWidth();
        int itemH = getItemHeight();

        if (backgroundSprite2 != null)
        {
            int offsetY = (backgroundSprite2.height - current.lineHeight) >> 1; 
            int iconY = itemY - (offsetY + 0); 
            drawFrame(g, backgroundSprite2, x, iconY + (itemH >> 1) - (backgroundSprite2.height >> 1), 2);
            backgroundSprite2.drawWithAnchor(g, x + itemW, iconY + (itemH >> 1) - (backgroundSprite2.height >> 1), 24);

            g.setColor(0x76a3);
        }
        else
        {
            itemY += 2;
            g.setColor(0xf2b700); 
            g.fillRect(x, itemY, itemW, itemH);
        }
    }
    
    private static void paintInputLine(Graphics g, int x, int y)
    {
        g.setColor(180, 0, 0);  
        activeScreen.drawString(g, items[0], x + 25, y);

        int inputY = y + (activeScreen.lineHeight + 5);
        if (charBuffer.length > 0)
        {
            activeScreen.drawStringAligned(g, String.valueOf(charBuffer), x + 25, inputY, 20);
        }

        int cursorX = (inputLength >= 0) ?
        (activeScreen.stringWidth2(String.valueOf(charBuffer).trim()) + 2 + x + 25)
        : (x + 27);

        g.setColor(0x0);
        g.drawLine(cursorX, inputY, cursorX, inputY + activeScreen.lineHeight);
    }

    private static void paintItems(Graphics g, int x, int y, int w, int h)
    {
        if (textLines == null)
        {
            return; 
        }
        
        int yOffset = y+2;
        int line;
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++)
        {
            int drawItemX = x+2;
            int drawItemY = yOffset;
            int anchor = 20;
            line=0;
            
            // Leading control characters select centered or right-aligned lines.
            switch (textLines[0][textLines[1][i]])
            {
                case '\u000b': 
                    anchor = 17;
                    line=1;
                    drawItemX = x + ((w / 2) - ((w % 2) <<1));
                    break;

                case '\f':
                    anchor = 24;
                    line=1;
                    drawItemX += getItemWidth();
                    break;
            }
            
            boolean skipHighlight = false;
            if (hintSuffix != null && gameState == 1 && currentState == 0 && i == highlightIndex && idleTicks2 < 7)
            {
                skipHighlight = true;
            }

            if (!skipHighlight)
            {
                current.drawChars(g, textLines[0], textLines[1][i]+line, textLines[2][i]-line, drawItemX, drawItemY + (extraSpacing / 2), anchor);
            }

            yOffset += getItemHeight();
        }

        clipToScreen(g);
        
        if (scrollOffset > 0 || (currentScreen==0&&visibleLines <textLines[1].length))
        {
            hudSprite.drawWithAnchor(g, screenWidth >> 1, screenHeight - margin - 1, 40);
        }
        if (scrollOffset + visibleLines < textLines[1].length || (currentScreen==0&&visibleLines <textLines[1].length))
        {
            downArrow.drawWithAnchor(g, screenWidth >> 1, screenHeight - margin - 1, 36);
        }
    }

    private static void paintAll(Graphics g, boolean restore)
    {
        if (finished2)
        {
            drawEdge(g, borderFrame, screenWidth, 0, 0, false, 0);
            drawEdge(g, borderFrame, screenWidth, 0, screenHeight - margin, false, 1);
            drawEdge(g, borderFrame, screenHeight, 0, margin, true, 6);
            drawEdge(g, borderFrame, screenHeight, screenWidth - margin, margin, true, 5);

            if (restore)
            {
                g.setColor(0xffe6ce); 
                g.fillRect(margin, margin, screenWidth - (margin << 1), screenHeight - (margin << 1));
            }

            backgroundSprite.transform = 0;
            backgroundSprite.draw(g, 0, 0);
            backgroundSprite.transform = 2;
            backgroundSprite.drawWithAnchor(g, screenWidth, 0, 24);
            backgroundSprite.transform = 3;
            backgroundSprite.drawWithAnchor(g, screenWidth, screenHeight, 40);
            backgroundSprite.transform = 1;
            backgroundSprite.drawWithAnchor(g, 0, screenHeight, 36);
        }
        else
        {
            clipToScreen(g);
            fillBackground(g, 0); 
        }
    }

    private static int getItemWidth()
    {
        return anchorY -(2<<1)- (0);
    }

    private static int getTextAreaHeight()
    {
        int h = boundsY- (2<<1);
        if (charTable != null)
        {
            h -= (current.lineHeight + 2);
        }
        if (digitChars != null)
        {
            h -= (current.lineHeight + 2);
        }
        return h;
    }

    private static int getItemHeight()
    {
        int baseHeight = current.lineHeight;
        if (backgroundSprite2 != null && currentScreen == 0)
        {
            baseHeight = Math.max(backgroundSprite2.height, baseHeight);
        }
        return baseHeight + extraSpacing;    
    }

    private static void setBounds(int x, int y, int w, int h, int flags)
    {
        anchorX = Math.max(anchorX, x);
        boundsX = Math.max(boundsX, y);
        anchorY = w;
        boundsY = h;
        alignFlags = flags;

        alignRect(anchorX, anchorY, screenWidth - (margin << 1),(alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 0x100) != 0, (alignFlags &64) != 0);
        anchorX = layoutResult[0];
        anchorY = layoutResult[1];

        alignRect(boundsX, boundsY, screenHeight - (margin << 1) - bottomReserve,(alignFlags & 32) != 0, (alignFlags & 8) != 0, ( (alignFlags & 0x200)) != 0, (alignFlags &( 128)) != 0);
        boundsX =layoutResult[0];
        boundsY =layoutResult[1];

        handleCommand(-2000000013, 0, null);
    }

}
