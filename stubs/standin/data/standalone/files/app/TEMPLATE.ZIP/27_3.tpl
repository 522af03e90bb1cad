# Template of the stand-in's standalone unit (id 27, command set 3). The stand-in zips this
# folder into \app\TEMPLATE.ZIP; the program reads that file, decompresses its first entry and
# parses it (TemplateParser) into pages and controls.
#
# [id:cmdSet:userMask:page] starts a page; its first line is Size=x,y,width,height.
# Control=name,command,value,type,x,y,width,height  (command -1: none; sizes in dialog units:
# 1 unit = 2.5 pixels across, 1/8 of the font height down)
# Types: -100 page list, -28 title, -26 title left, -18 display text left, -13 display text,
# -17 button, -16 send button, -14 preset, -12 edit box, -11 check box, -10 list box,
# -9 horizontal scroll bar, -7 combo box, -1 group box, 48 radio button.
# A button or radio button sends its value; the others follow the unit's menu line of the
# command. SaveSet (page 0 only) names the commands a save-set holds.

[Version]
Version=1.0

[27:3:15:0]
Size=0,0,300,152
SaveSet=100,101,102,103,104,110
Control=Main=15^100:Setup=15^110,-1,0,-100,4,4,60,60
Control=Standalone Unit,-1,0,-28,70,4,226,10
Control=Gain,-1,0,-1,70,18,226,34
Control=Gain,100,0,-13,76,32,40,12
Control=Gain,100,0,-9,120,32,130,12
Control=P,100,0,-14,254,32,16,12
Control=Label,-1,0,-1,70,58,226,34
Control=Label,101,0,-12,76,72,170,11
Control=S,101,0,-16,254,71,16,12
Control=Enable,102,0,-11,70,100,60,11
Control=Input,-1,0,-1,70,116,226,34
Control=SDI 1,104,0,-17,76,130,40,14
Control=SDI 2,104,1,-17,120,130,40,14
Control=Test,104,2,-17,164,130,40,14
Control=Input,104,0,-18,212,131,78,12

[27:3:15:1]
Size=0,0,300,152
Control=Setup,-1,0,-28,70,4,226,10
Control=Mode,-1,0,-1,70,18,110,76
Control=Mode,103,0,-7,76,32,98,13
Control=Off,103,0,48,76,52,32,11
Control=Auto,103,1,48,110,52,32,11
Control=On,103,2,48,144,52,32,11
Control=Mode,103,0,-18,76,72,98,11
Control=Input,-1,0,-1,186,18,110,76
Control=Input,104,0,-10,192,32,98,32
Control=Input,104,0,-18,192,72,98,11
Control=Offset,-1,0,-1,70,100,226,34
Control=$S1,110,0,-26,76,114,40,11
Control=Offset,110,0,-9,118,114,90,12
Control=Offset,110,0,-13,212,114,36,12
Control=P,110,0,-14,254,114,16,12
