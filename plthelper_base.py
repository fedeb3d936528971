
# Appended by PythonSourceGen after the fitted parameters above: plots the cold-start model
# UI total time (ms) = ln(big MHz) * BigCoreLnP1 + BigCoreLnP2 + ln(mid MHz) * MidCoreLnP1
#                      + MidCoreLnP2 + TotalRunnalbeAndDMS
import numpy as np
import matplotlib.pyplot as plt

big = np.linspace(1000, 3500, 60)
mid = np.linspace(1000, 3000, 60)
B, M = np.meshgrid(big, mid)
T = np.log(B) * BigCoreLnP1 + BigCoreLnP2 + np.log(M) * MidCoreLnP1 + MidCoreLnP2 + TotalRunnalbeAndDMS

fig, ax = plt.subplots(figsize=(9, 7))
fig.suptitle(FigTitle)
ax.set_title(AxTitle)
cs = ax.contourf(B, M, T, levels=20, cmap='viridis')
fig.colorbar(cs, ax=ax, label='UI total time (ms)')
if T.min() <= CurrenBestTotalTime <= T.max():
    best = ax.contour(B, M, T, levels=[CurrenBestTotalTime], colors='red', linewidths=2)
    ax.clabel(best, fmt='current best %.1f ms')
ax.set_xlabel('big core (MHz)')
ax.set_ylabel('mid core (MHz)')
fig.savefig(__file__[:-3] + '.png')
plt.show()
