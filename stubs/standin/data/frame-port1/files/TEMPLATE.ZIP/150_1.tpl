# Template of the stand-in's frame module (id 150, command set 1): one page with each of its
# controls once. The stand-in zips this folder into \TEMPLATE.ZIP (its working folder is the root).
#
# Control=name,command,value,type,x,y,width,height (sizes in dialog units; see ../../../standalone)

[Version]
Version=1.0

[150:1:15:0]
Size=0,0,300,70
Control=Main=15^400,-1,0,-100,4,4,60,30
Control=Module One,-1,0,-28,70,4,226,10
Control=Level,-1,0,-1,70,18,226,34
Control=Level,400,0,-9,76,32,170,12
Control=Mute,401,0,-11,70,56,60,11
