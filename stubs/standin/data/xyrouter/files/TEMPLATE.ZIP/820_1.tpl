# Template of the stand-in's XY router (id 820, command set 1): one page with an XY panel (type
# -40). The panel named Router takes its settings from the [XYPanel,Router] section: the command
# bases and single commands it binds to (0: not used), the counts, grid and button sizes, and which
# functions and option dialogs it offers. It sizes itself and the page.
#
# Control=name,command,value,type,x,y,width,height (sizes in dialog units)

[Version]
Version=1.0

[820:1:15:0]
Size=0,0,300,200
Control=Router=15^1000,-1,0,-100,4,4,60,30
Control=Router,-1,0,-40,70,4,400,300

[XYPanel,Router]
OneBased=0
SourceCount=8
DestCount=8
CMDSourceCount=1500
CMDDestCount=1501
CMDSourceRoute=1400
CMDDestRouteIndex=1401
CMDNameSourceBase=1200
CMDNameDestBase=1300
CMDRoutingDestBase=1000
CMDProtectDestBase=1100
SourcePanelColumns=4
SourcePanelRows=2
DestPanelColumns=4
DestPanelRows=2
SourceButtonWidth=100
SourceButtonHeight=50
DestButtonWidth=100
DestButtonHeight=50
ShowPorts=1
ShowProtect=1
UndoFunction=1
TakeFunction=1
FilterFunction=1
AllowNameEdit=1
AllowProtectEdit=1
AllowOptions=1
AllowResize=1
AllowPopout=1
AllowButtonMaps=1
AllowRemoteStorage=1
