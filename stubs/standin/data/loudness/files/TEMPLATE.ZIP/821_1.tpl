# Template of the stand-in's loudness meter (id 821, command set 1): one page with a loudness
# display (type -42). Its value is the block it meters (1); its command is the block's status.
#
# Control=name,command,value,type,x,y,width,height (sizes in dialog units)

[Version]
Version=1.0

[821:1:15:0]
Size=0,0,420,200
Control=Loudness=15^50111,-1,0,-100,4,4,60,30
Control=Loudness,50111,1,-42,70,4,340,180
